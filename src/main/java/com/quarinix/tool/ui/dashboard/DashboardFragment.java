/*
 * Settings tab that opens the privacy and user-service pages and holds an install step guarded by
 * the unknown-sources permission. checkInstallPermission installs at once on releases before
 * Android 8.0, or when the app may already request installs. Otherwise it shows a dialog that
 * sends the user to the system settings screen for this package. Returning from that screen
 * reaches onActivityResult with request code 10086, which runs the check again against a fixed
 * file name in the download path.
 */
package com.quarinix.tool.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import appupdate.base.util.ApkUtils;
import appupdate.base.util.LogUtils;
import appupdate.base.util.PathUtils;
import appupdate.base.util.dialog.PermissionDialog;

import com.quarinix.tool.R;
import com.quarinix.tool.util.StatusBarUtils;

public class DashboardFragment extends Fragment {
    private TextView userTextView;
    private TextView privacyTextView;
    private TextView versionTextView;

    /**
     * The fragment must be attached, because requireContext() throws otherwise; the permission
     * query uses the fragment's context, while the install uses the context passed in.
     */
    private void checkInstallPermission(Context context, String apkPath) {
        // canRequestPackageInstalls exists only from API 26, so older releases skip the query and
        // install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (requireContext().getPackageManager().canRequestPackageInstalls()) {
                LogUtils.log("8.0手机已经拥有安装未知来源应用的权限，直接安装！");

                ApkUtils.installApk(context, apkPath);
            } else {
                new PermissionDialog(context, "安装应用需要打开安装未知来源应用权限，请去设置中开启权限", new PermissionDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The "package:" URI points the settings screen at this app's own entry
                        // instead of the full list of apps.
                        Uri packageUri = Uri.parse("package:" + ApkUtils.packageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        // This request code must match the one tested in onActivityResult, or
                        // returning from settings would not retry the install.
                        startActivityForResult(intent, 10086);
                    }
                }).show();
            }
        } else {
            ApkUtils.installApk(context, apkPath);
        }

    }

    private void openPrivacy() {
        Intent intent = new Intent(getActivity(), PrivacyActivity.class);
        startActivity(intent);
    }

    private void openUserService() {
        Intent intent = new Intent(getActivity(), UserServiceActivity.class);
        startActivity(intent);

    }

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so leaving settings without granting runs the check
        // again and shows the dialog again.
        if (requestCode == 10086) {
            LogUtils.log("设置了安装未知应用后的回调。。。");
            checkInstallPermission(requireActivity(), PathUtils.getDownloadPath() + "QQ.apk");
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Applied on every view creation, so switching back to this tab restores its own status
        // bar style.
        StatusBarUtils.setStatusBar(getActivity(), false, false);
        View inflate = layoutInflater.inflate(R.layout.fragment_dashboard, viewGroup, false);
        userTextView = inflate.findViewById(R.id.tv_frag_user);
        privacyTextView = inflate.findViewById(R.id.tv_frag_privacy);
        versionTextView = inflate.findViewById(R.id.tv_check_version);

        //跳转到隐私协议
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacy();
            }
        });
        //跳转到服务协议
        userTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserService();
            }
        });
        //检查版本按钮，点击暂无操作

        versionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return inflate;
    }
}
