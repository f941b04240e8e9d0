/*
 * Settings page for an email address and an on/off switch, both persisted through
 * SharedPreferencesHelper under the keys "email_setting" and "email_state". onCreateView first
 * restores the saved values and only then attaches listeners, so restoring does not trigger
 * writes. On each change the switch stores one of two state strings. The text watcher shows the
 * save button while the field holds text. When the field becomes empty, it hides the button and
 * deletes the stored address. The save button stores the current text and hides itself until the
 * next edit.
 */
package com.quarinix.tool.ui.email;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.quarinix.tool.R;
import com.quarinix.tool.util.SharedPreferencesHelper;
import com.quarinix.tool.util.StatusBarUtils;
import com.quarinix.tool.ui.view.SwitchButton;

//发件箱的页面
public class EmailFragment extends Fragment {

    private LinearLayout topLayout;
    private SwitchButton switchButton;
    private EditText emailEdit;
    private Button sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtils.setStatusBar(getActivity(), false, true);
        View view = inflater.inflate(R.layout.fragment_email, container, false);
        topLayout = view.findViewById(R.id.ll_email_top);
        // The top bar is hidden when the reported status-bar height is above 90, in whatever units
        // getStatusBarHeight returns.
        if (StatusBarUtils.getStatusBarHeight(requireActivity()) > 90) {
            topLayout.setVisibility(View.GONE);
        }
        switchButton = view.findViewById(R.id.sb_btn_state);
        emailEdit = view.findViewById(R.id.ed_email);
        sendButton = view.findViewById(R.id.btn_email);
        /******
         * 读取初始化的部分
         */
        String email = SharedPreferencesHelper.getInstance(requireActivity()).getString("email_setting");
        String email_state = SharedPreferencesHelper.getInstance(requireActivity()).getString("email_state");
        // A missing state means off; a stored value other than the two known strings leaves the
        // switch as the layout set it.
        if (TextUtils.isEmpty(email_state)) {
            switchButton.setChecked(false);
        } else {
            if (email_state.equals("已启用")) {
                switchButton.setChecked(true);
            } else if (email_state.equals("未启用")) {
                switchButton.setChecked(false);
            }
        }

        /****
         * 邮箱的配置
         */
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // This listener is registered after the restore above, so restoring the saved
                // state neither writes it back nor moves focus.
                if (isChecked) {
                    emailEdit.requestFocus();

                    SharedPreferencesHelper.getInstance(requireActivity()).putString("email_state", "已启用");

                } else {
                    emailEdit.clearFocus();
                    // Turning the switch off also closes the keyboard, because focus leaves the
                    // field without the user tapping elsewhere.
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferencesHelper.getInstance(requireActivity()).putString("email_state", "未启用");


                }
            }
        });


        // The saved text is set before the watcher is added, so restoring it does not show the
        // save button.
        if (!TextUtils.isEmpty(email)) {
            emailEdit.setText(email);
        }

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted; the length test covers deletions that
                // still leave text. Deleting the last character gives count 0 and length 0, so the
                // else branch runs.
                if (count > 0 || emailEdit.getText().toString().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);

                } else if (emailEdit.getText().toString().length() <= 0) {
                    sendButton.setVisibility(View.INVISIBLE);

                    // Clearing the field deletes the stored address at once, without pressing the
                    // save button.
                    SharedPreferencesHelper.getInstance(requireActivity()).remove("email_setting");
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEdit.clearFocus();
                // The text is stored as typed, with no format check, and it replaces any earlier
                // value.
                SharedPreferencesHelper.getInstance(requireActivity()).putString("email_setting", emailEdit.getText().toString());
                sendButton.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });


        return view;
    }
}
