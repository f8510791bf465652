/*
 * Runs the top menu. Each onStart passes through a chain of gates: stored consent, then the
 * READ_PHONE_STATE permission, then reading the phone's identifiers into deviceInfo. If a contract
 * ID is stored, it then starts a phone-number-based session with JampanSessionTask, unless a
 * cookie already exists. The task reports back through onSessionNormalResponse or
 * onSessionDefaultResponse, which set or clear userInfo and hide or show the manual login button.
 * The buttons open the replacement and warehouse screens with deviceInfo attached, and the options
 * menu edits the contract ID and opens help, scanner barcodes, proxy and Bluetooth settings.
 */
package jp.ne.velvevio.hallqr2;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.CookieHandler;
import java.net.CookieManager;

import jp.ne.velvevio.hallqr2.replacment.MenuActivity;
import jp.ne.velvevio.hallqr2.service.CodeReaderService;
import jp.ne.velvevio.hallqr2.warehouse.WarehouseQrActivity;
import jp.ne.velvevio.jampanclient.DeviceInfo;
import jp.ne.velvevio.jampanclient.JampanSessionTask;
import jp.ne.velvevio.jampanclient.SmapUtil;
import jp.ne.velvevio.jampanclient.UserInfo;

public class TopMenuActivity extends AppCompatActivity implements View.OnClickListener, JampanSessionTask.Listener {

    /**
     * Result of the last successful session. It is restored from the saved state in onCreate and
     * set to null when a session attempt fails.
     */
    UserInfo userInfo;
    /**
     * Built once by tryToGetDeviceInfo from TelephonyManager and handed to every JampanSessionTask
     * and child screen. It stays null until the phone-state permission is held.
     */
    DeviceInfo deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        findViewById(R.id.replacementMenuButton).setOnClickListener(this);
        findViewById(R.id.warehouseMenuButton).setOnClickListener(this);
        findViewById(R.id.loginButton).setOnClickListener(this);

        // On a fresh launch the bundle is null, so userInfo stays unset until a session succeeds.
        if(savedInstanceState != null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 利用同意確認
        if(!SmapUtil.getAgreement(this)) {
            showAgreementConfirmationDialog();
            return;
        }
        // "READ_PHONE_STATE"のPermissionの確認
        if(!hasReadPhoneState()) {
            showMessageWithNoReadPhoneState();
            return;
        }
        // Placed after the permission gate so TelephonyManager is queried only while
        // READ_PHONE_STATE is held.
        tryToGetDeviceInfo();

        // セッション確立
        if(CookieHandler.getDefault() == null) {
            // Installs a process-wide cookie store only when none exists, so a later start keeps
            // the existing store and the session cookies in it.
            CookieHandler.setDefault(new CookieManager());
        }
        String contractId = SmapUtil.getUserSiteFromPreferences(this);
        // With an empty contract ID no session is attempted, and the toast asks the user to set
        // one through the settings menu.
        if(!contractId.equals("")) {
            if(deviceInfo.getPhoneNo() != null) {
                // A stored cookie counts as an established session, so no task is started and the
                // login button is hidden.
                if(!SmapUtil.hasCookie(this)) {
                    // 端末(電話番号)ベースでのログイン
                    // Cookieがない場合セッション確立させる
                    JampanSessionTask task = new JampanSessionTask(this, deviceInfo);
                    task.execute();
                } else {
                    findViewById(R.id.loginButton).setVisibility(View.GONE);
                }
            } else {
                // 電話番号が無い場合、自己証明はできないため手動でログイン出来るようにする
                findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(getApplicationContext(), "契約IDを設定して下さい", Toast.LENGTH_LONG).show();
        }

        if(deviceInfo != null) ((TextView)findViewById(R.id.phoneNo)).setText(deviceInfo.getPhoneNo());

        // スキャナ
        BluetoothDevice device = CodeReaderService.getDefaultDevice();
        // Shows the name of the default scanner from CodeReaderService. With no default device, a
        // fixed scanner label is shown only for one hard-coded phone number; otherwise the field
        // keeps its layout text.
        if(device != null) {
            ((TextView)findViewById(R.id.scanner)).setText(device.getName());
        } else {
            if("08099999999".equals(deviceInfo.getPhoneNo())) {
                ((TextView)findViewById(R.id.scanner)).setText("Socket S740 [ABCDEF]");
            }
        }
        // バージョン情報
        ((TextView)findViewById(R.id.versionInfo)).setText(SmapUtil.getVersionName(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only userInfo is saved; deviceInfo is rebuilt by tryToGetDeviceInfo on the next start.
        outState.putSerializable("userInfo", userInfo);
    }

    // READ_PHONE_STATE権限があれば端末情報を取得する
    private void tryToGetDeviceInfo() {
        // The deviceInfo == null test makes the read happen once per activity instance, so later
        // calls, such as the one from the contract ID dialog, reuse the first values.
        if(hasReadPhoneState() && deviceInfo == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                deviceInfo = new DeviceInfo(tm.getDeviceId(), tm.getSubscriberId(),
                        tm.getLine1Number());
                // Also passes the line number to SmapUtil, separately from deviceInfo.
                SmapUtil.setPhoneNo(tm.getLine1Number());
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_top_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without the permission, every menu item, exit included, is replaced by the permission
        // prompt.
        if(!hasReadPhoneState()) {
            showMessageWithNoReadPhoneState();
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Contract ID dialog: the field is prefilled from the contractId preference and is
            // empty when none is stored. OK saves whatever was typed, even an empty string, and
            // starts a new session.
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final EditText editText = new EditText(this);
            editText.setText(sharedPreferences.getString("contractId", null));
            editText.setMaxLines(1);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 20;
            layoutParams.bottomMargin = 20;
            layoutParams.leftMargin = 20;
            layoutParams.rightMargin = 20;
            LinearLayout layout = new LinearLayout(this);
            layout.addView(editText, layoutParams);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("契約ID");
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads deviceInfo first if it is still null, because the new session task is
                    // given deviceInfo.
                    tryToGetDeviceInfo();
                    String newContractName = editText.getText().toString();
                    // Preferenceに契約IDを保存
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("contractId", newContractName);
                    // commit writes synchronously, so the new contract ID is already stored when
                    // JampanSessionTask starts.
                    editor.commit();
                    JampanSessionTask task = new JampanSessionTask(TopMenuActivity.this,
                            deviceInfo);
                    task.execute();
                }
            });
            alertDialogBuilder.setNegativeButton("キャンセル", null);
            alertDialogBuilder.create().show();
            // Returns directly; every other item acts and then falls through to the superclass
            // call at the end.
            return true;
        }
        else if (id == R.id.action_help) {
            Uri uri = Uri.parse("http://download.example/hallqr2/hallqr2.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (id == R.id.action_exit) {
            finish();
        } else if (id == R.id.action_scanner_setting) {
            Intent intent = new Intent(this, BarcodeActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_proxy_setting) {
            Intent intent = new Intent(this, ProxySettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_bluetooth_setting) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAgreementConfirmationDialog() {

        AlertDialog.Builder dlgAlertBuilder = new AlertDialog.Builder(this);
        // Cannot be dismissed, so the user must allow or quit. Allowing stores the agreement, and
        // onStart skips this dialog from then on.
        dlgAlertBuilder.setCancelable(false);
        dlgAlertBuilder.setTitle("警告");
        dlgAlertBuilder.setMessage("この"+"アプリ"+"は電話番号および携帯" +
                "電話の識別番号(IMEI等)に基づき、サーバーへのアクセスコントロールを実施しま" +
                "す。これらの個人情報の収集を許可しますか。");
        dlgAlertBuilder.setPositiveButton("許可する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmapUtil.setAgreement(TopMenuActivity.this, true);
                // "READ_PHONE_STATE"のPermissionの確認
                if(!hasReadPhoneState()) {
                    showMessageWithNoReadPhoneState();
                    return;
                }
            }
        });
        dlgAlertBuilder.setNegativeButton("利用を止める", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlgAlertBuilder.show();
    }

    // Permission "READ_PHONE_STATE" is checked
    private boolean hasReadPhoneState() {
        // Before Android M, permissions are granted at install time, so the runtime check counts
        // only from M on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void showMessageWithNoReadPhoneState() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("このアプリに電話番号の読み取り権限を付与してください。");

        builder.setPositiveButton("同意する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1 is the value onRequestPermissionsResult looks for.
                TopMenuActivity.this.requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);  // REQUEST_PERMISSION
            }
        });
        builder.setNegativeButton("終了する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a result for request code 1 with at least one permission is examined, and only the
        // first permission and its grant result are read.
        if(requestCode == 1 && permissions.length > 0) {
            if(Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
                int grantResult = grantResults[0];
                if(grantResult == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every button is blocked without the permission, since each path either starts a session
        // with deviceInfo or passes deviceInfo to a new screen.
        if(!hasReadPhoneState()) {
            showMessageWithNoReadPhoneState();
            return;
        }
        Intent intent = null;
        // ログインボタン押下時にはセッション確立
        if(view.getId() == R.id.loginButton) {
            JampanSessionTask task = new JampanSessionTask(TopMenuActivity.this, deviceInfo);
            task.execute();
        }
        else if(view.getId() == R.id.replacementMenuButton) {
            intent = new Intent(getApplicationContext(), MenuActivity.class);
        }
        else if(view.getId() == R.id.warehouseMenuButton) {
            intent = new Intent(getApplicationContext(), WarehouseQrActivity.class);
        }
        if(intent != null) {
            intent.putExtra("deviceInfo", deviceInfo);
            startActivity(intent);
        }
    }

    @Override
    public void onSessionNormalResponse(UserInfo userInfo) {
        this.userInfo = userInfo;
        String str_device = userInfo.getUserName();
        if(!userInfo.getOption().equals("")) str_device = userInfo.getOption();
        Toast.makeText(getApplicationContext(), str_device, Toast.LENGTH_SHORT).show();
        // Cookie関係なくログインボタンを消す
        findViewById(R.id.loginButton).setVisibility(View.GONE);
    }

    @Override
    public void onSessionDefaultResponse(String str_err) {
        // A failed session drops userInfo, shows the login button for a manual retry, and displays
        // the task's error text as is.
        userInfo = null;
        findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), str_err, Toast.LENGTH_SHORT).show();
    }
}
