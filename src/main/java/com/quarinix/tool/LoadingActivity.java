/*
 * Splash screen that shows the launcher layout with the status bar styled. If the privacy terms
 * are accepted, it opens MainActivity after two seconds and finishes itself. Otherwise it shows
 * PrivacyDialog and starts nothing on its own.
 */
package com.quarinix.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quarinix.tool.ui.view.PrivacyDialog;
import com.quarinix.tool.util.LocationSettings;
import com.quarinix.tool.util.StatusBarUtils;

public class LoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setTheme(R.style.AppTheme_Launcher);
        setContentView(R.layout.loading_activity);
        StatusBarUtils.setStatusBarStyle(this, false, true);

        if(!LocationSettings.isXieyiAccepted(this)){
            new PrivacyDialog(this,this).show();
        }else{
            // Runs on the main thread's Handler 2000 ms after onCreate.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Leaving the splash with back also cancels the main screen.
                    if (isFinishing()) return;
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }
}
