package com.quarinix.tool.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏样式:半透明、全透明,以及浅色页面用的深色图标
 */
public class StatusBarUtils {

    /**
     * translucent adds FLAG_TRANSLUCENT_STATUS (content is drawn under a tinted bar) and false
     * clears it. darkIcons switches the status-bar icons to dark, from API 23 on.
     */
    public static void setStatusBar(Activity activity, boolean translucent, boolean darkIcons) {
        Window window = activity.getWindow();
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setDarkIcons(window, darkIcons);
    }

    /**
     * Same as setStatusBar; the activities call it under this name.
     */
    public static void setStatusBarStyle(Activity activity, boolean translucent, boolean darkIcons) {
        setStatusBar(activity, translucent, darkIcons);
    }

    /**
     * Makes the bar itself transparent (API 21+), so the window background shows through it. The
     * layout is not moved under the bar.
     */
    public static void setStatusBarTransparent(boolean darkIcons, Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setDarkIcons(window, darkIcons);
    }

    /**
     * 状态栏高度(px),系统没有该尺寸时为0
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    private static void setDarkIcons(Window window, boolean darkIcons) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
