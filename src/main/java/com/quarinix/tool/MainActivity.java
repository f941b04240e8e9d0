/*
 * Main screen with bottom navigation that also sets up Bluetooth and a crash handler. onCreate
 * wires the toolbar and NavController, registers a broadcast receiver, requests location and
 * storage permissions, binds NewBlueToothService, checks the Bluetooth adapter one second later
 * and installs the crash handler. onDestroy undoes this: it disconnects and closes the service's
 * GATT, unregisters the receiver, uninstalls the crash handler and unbinds. The adapter and
 * service are held in public static fields, so they outlive any single activity instance.
 */
package com.quarinix.tool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarinix.tool.mail.MailHelper;
import com.quarinix.tool.receiver.MyBroadCastReceiver;
import com.quarinix.tool.service.NewBlueToothService;
import com.quarinix.tool.util.Base64Helper;
import com.quarinix.tool.util.CrashHandler;
import com.quarinix.tool.util.DeviceInfo;
import com.quarinix.tool.util.Logger;
import com.quarinix.tool.util.PermissionConstants;
import com.quarinix.tool.util.StatusBarUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by checkBluetoothState and null until then, or when the device has no adapter.
     * enableBluetooth returns false while it is null.
     */
    public static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set in onServiceConnected, and cleared on disconnection and in onDestroy.
     */
    public static NewBlueToothService bluetoothService;

    private Toolbar toolbar;
    private RelativeLayout openExcelLayout;
    /**
     * Registered in onCreate and unregistered and nulled in onDestroy.
     */
    public MyBroadCastReceiver bluetoothReceiver;

    /**
     * A failed initialize() is only logged. The service instance stays stored either way.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothService = ((NewBlueToothService.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Logger.log("Unable to initialize Bluetooth");
            }
            Logger.log("mBluetoothLeService is okay");
        }

        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
            Logger.log("----------onServiceDisconnected service无法绑定了----");
        }
    };

    /**
     * 请求定位、存储权限
     */
    @SuppressLint({"WrongConstant", "NewApi"})
    private void requestPermissions() {
        // Both permission groups go in one request, and onGranted's all flag tells whether every
        // requested permission was granted.
        XXPermissions requestManager = XXPermissions.with(this);
        requestManager.permission(PermissionConstants.locationPermissions);
        requestManager.permission(PermissionConstants.storagePermissions);
        requestManager.request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    Logger.log("获取定位和读写权限成功");
                } else {
                    Logger.log("获取部分权限成功，但部分权限未正常授予");
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // Only a permanent denial passes the denied list to
                // XXPermissions.startPermissionActivity. An ordinary denial is just logged.
                if (never) {
                    Logger.log("被永久拒绝授权，请手动授予定位和读写权限");
                    XXPermissions.startPermissionActivity(MainActivity.this, permissions);

                } else {
                    Logger.log("获取定位和读写权限失败");
                }
            }
        });
    }

    private void bindBluetoothService() {
        Intent intent = new Intent(this, NewBlueToothService.class);
        // The service is created if it is not running.
        boolean bound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        // bindService returns false when the service cannot be bound. That result is only logged,
        // and no retry follows.
        Logger.log("Try to bindService=" + bound);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * 检查蓝牙的支持及状态
     */
    @SuppressLint("NewApi")
    private void checkBluetoothState() {
        // Devices without Bluetooth LE get a toast and the activity is asked to finish.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter the field stays null, so the enable dialog is never offered and
        // enableBluetooth returns false.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetoothisno, Toast.LENGTH_LONG).show();
            return;
        }
        boolean enable = bluetoothAdapter.isEnabled();
        Logger.log("----isEnabled---:" + enable);
        // The user is asked before enable() is called, and its result is shown as a toast. Cancel
        // does nothing. A screen that is closing or gone is not asked.
        if (!enable && !isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("蓝牙功能尚未打开，是否打开蓝牙");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (enableBluetooth()) {
                        Toast.makeText(MainActivity.this, "打开蓝牙成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "打开蓝牙失败！！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }

    private void registerCrashHandler() {
        // The handler passed in routes each uncaught exception to handleUncaughtException.
        // onDestroy calls CrashHandler.uninstall to remove it.
        CrashHandler.install((thread, throwable) -> handleUncaughtException(thread, throwable));
    }

    private void handleUncaughtException(Thread t, Throwable e) {
        // Posting to the main looper moves the report onto the UI thread, whatever thread threw.
        new Handler(Looper.getMainLooper()).post(() -> saveCrashLog(t, e));
    }

    private void saveCrashLog(Thread t, Throwable e) {
        try {
            // The report is a formatted timestamp plus device info, sent with the thread and
            // exception text through MailHelper. Any Throwable during reporting is caught and
            // dropped, so the report itself cannot raise a further exception here.
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = formatter.format(timestamp);
            String content = timeStr + "----" + DeviceInfo.getDeviceInfo();
            MailHelper.sendGpsMail(getApplicationContext(), Base64Helper.decodeBase64("--->CockroachException:" + t + "<---" + e), content);
        } catch (Throwable tr) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);

        toolbar = findViewById(R.id.toolbar);

        openExcelLayout = findViewById(R.id.rl_open_excel);
        // The layout starts at 60% opacity.
        openExcelLayout.setAlpha(0.6f);
        ProgressBar progressBar = findViewById(R.id.pb_open_excel);

        setSupportActionBar(toolbar);

        // These three destinations count as top level, so the action bar shows no Up button on
        // them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_email, R.id.navigation_dashboard)
                .build();

        StatusBarUtils.setStatusBarTransparent(false, this);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        bluetoothReceiver = new MyBroadCastReceiver();
        registerReceiver(bluetoothReceiver, MyBroadCastReceiver.buildIntentFilter());

        requestPermissions();
        bindBluetoothService();
        // checkBluetoothState runs on the main thread one second after onCreate, after the
        // permission request and the service bind have been issued.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBluetoothState();
            }
        }, 1000);
        registerCrashHandler();
    }

    /**
     * Static so the dialog's button can call it. It returns adapter.enable()'s result, or false
     * when there is no adapter.
     */
    public static boolean enableBluetooth() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.enable();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is disconnected and its GATT closed before the static reference is cleared.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }

        CrashHandler.uninstall();
        unbindService(serviceConnection);
    }

}
