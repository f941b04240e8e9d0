package appupdate.base.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to grant a permission in settings. Confirm calls the listener; cancel only closes the dialog.
 */
public class PermissionDialog extends AlertDialog {

    public PermissionDialog(Context context, String message, final OnConfirmListener listener) {
        super(context);
        setTitle("权限申请");
        setMessage(message);
        setButton(BUTTON_POSITIVE, "去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
