/*
 * Builds the consent dialog shown at first start: a message with two clickable agreement names,
 * plus accept and decline buttons. Two contexts are taken. context builds the message view, stores
 * the accepted flag and opens the agreement pages. activity starts MainActivity and is finished by
 * either button.
 */
package com.quarinix.tool.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quarinix.tool.MainActivity;
import com.quarinix.tool.ui.dashboard.PrivacyActivity;
import com.quarinix.tool.ui.dashboard.UserServiceActivity;
import com.quarinix.tool.util.SharedPreferencesHelper;

/**
 * 首次启动的协议弹窗。同意后记录并进入MainActivity,不同意则关闭启动页(应用退出)。
 */
public class PrivacyDialog extends AlertDialog {

    public PrivacyDialog(final Context context, final Activity activity) {
        super(context);
        setTitle("用户协议与隐私政策");
        setView(buildMessage(context));
        // Neither back nor a tap outside closes it; one of the two buttons must be chosen.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // LocationSettings.isXieyiAccepted reads this value.
                SharedPreferencesHelper.getInstance(context).putString("xieyi_accepted", "1");
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        });
        setButton(BUTTON_NEGATIVE, "不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        });
    }

    /**
     * The two agreement names are links that open their pages.
     */
    private TextView buildMessage(Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder("请您在使用前仔细阅读并同意");
        appendLink(text, context, "《用户服务协议》", UserServiceActivity.class);
        text.append("和");
        appendLink(text, context, "《隐私政策》", PrivacyActivity.class);
        text.append("。");

        TextView message = new TextView(context);
        // 20 dp converted to pixels with the screen density; at density 3 this is 60 px. The
        // bottom padding is 0.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(text);
        // LinkMovementMethod lets the ClickableSpans receive taps; without it the names would show
        // but not respond.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        return message;
    }

    private void appendLink(SpannableStringBuilder text, final Context context, String name, final Class<?> page) {
        // start is taken before appending, so the span covers exactly the appended name; for
        // example, 《用户服务协议》 spans characters 13 to 21 after the 13-character lead-in.
        int start = text.length();
        text.append(name);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(context, page));
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
