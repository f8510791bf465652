/*
 * Shows a screen that sends each code from a Bluetooth scanner to a server as an incoming,
 * outgoing or stock operation, then displays the server's answer. onStart binds CodeReaderService;
 * onServiceConnected registers this activity as its listener and connects, and onStop disconnects,
 * clears the listener and unbinds. onSppReadData wraps each code in an XML request with the
 * spinner's operation, the device info from the starting intent, the test-mode switch and the
 * scanner address, then sends it with JampanTask. The answers arrive in onNormalResponse or
 * onDefaultResponse. The connect switch drives the connection, and onSppNotice keeps it in step
 * with the service's state.
 */
package jp.ne.velvevio.hallqr2.warehouse;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import jp.ne.velvevio.hallqr2.R;
import jp.ne.velvevio.hallqr2.service.CodeReaderService;
import jp.ne.velvevio.hallqr2.warehouse.qrlib.FirstData;
import jp.ne.velvevio.jampanclient.DeviceInfo;
import jp.ne.velvevio.jampanclient.JampanTask;
import jp.ne.velvevio.jampanclient.MultipartData;

public class WarehouseQrActivity extends AppCompatActivity implements JampanTask.Listener
        ,CodeReaderService.OnReadListener
        ,ServiceConnection
        ,CompoundButton.OnCheckedChangeListener
        ,AdapterView.OnItemSelectedListener
{
    /**
     * Null while unbound; set in onServiceConnected and cleared in onStop.
     */
    CodeReaderService readerService;
    final String appFunctionCode = "QR002";
    DeviceInfo deviceInfo;
    /**
     * Set only in onCreateOptionsMenu, from the action view of the test-mode menu item.
     */
    private Switch testMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse);

        //タイトルセット
        setTitle("入庫と出庫");

        //リストRD
        String[] spinnerItems = {"入庫","出庫","在庫"};

        //アダプター
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner)findViewById(R.id.spinner);
        // Positions 0, 1 and 2 become the request types WI, WO and WT in onSppReadData, so both
        // arrays must keep the same order.
        spinner.setAdapter(spinnerAdapter);

        //スイッチクリックリスナー
        Switch sw = (Switch)findViewById(R.id.connect_switch);
        // onCheckedChanged connects or disconnects when this switch changes.
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_warehouse, menu);
        MenuItem switchItem = menu.findItem(R.id.action_test_mode);
        testMode = (Switch) switchItem.getActionView();
        // Shares onCheckedChanged with the connect switch, which ignores this switch; its state is
        // only read when a request is built.
        testMode.setOnCheckedChangeListener(this);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        //Imei,電話番号取得
        Intent homeIntent = getIntent();

        // Read on every start; onSppReadData takes the IMEI and phone number fields from it.
        deviceInfo = (DeviceInfo)homeIntent.getSerializableExtra("deviceInfo");

        Intent intent = new Intent(this,CodeReaderService.class);
        // Binding is asynchronous, and onStop clears readerService, so it is still null here and
        // connecting happens in onServiceConnected.
        bindService(intent,this,BIND_AUTO_CREATE);

        //未接続の場合接続開始
        if(readerService != null && readerService.getState() == CodeReaderService.STATE_NO_CONNECTION)
            readerService.connect();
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
    protected void onStop() {
        //接続されている場合（接続中を含む）切断
        if (readerService != null && readerService.getState() != CodeReaderService.STATE_NO_CONNECTION) {
            // Also covers a connect in progress, because closing the socket makes that attempt
            // fail.
            readerService.disconnect();
        }
        // A stopped screen takes no notices or codes; onServiceConnected sets it again.
        if (readerService != null) readerService.setOnReadListener(null);
        // The DISCONNECTED notice queued by disconnect() is handled only after this method
        // returns, when no listener is set, so it is dropped.
        unbindService(this);
        readerService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNormalResponse(String functionName, String xmlString) {
            // getBytes uses the default charset to turn the server's reply back into bytes for
            // FirstData to parse.
            ByteArrayInputStream xmlStrm = new ByteArrayInputStream(xmlString.getBytes());
            FirstData dt = new FirstData(xmlStrm);

            TextView tv;

            tv = (TextView)findViewById(R.id.modelName);
            tv.setText(dt.getModelName());

            tv = (TextView)findViewById(R.id.statusMessage);
            tv.setText(dt.getMessage());

            tv = (TextView)findViewById(R.id.qrType);
            tv.setText(dt.getQrType());

            tv = (TextView)findViewById(R.id.cellSerial);
            tv.setText(dt.getCellSerial());

            tv = (TextView)findViewById(R.id.frameSerial);
            tv.setText(dt.getFrameSerial());

            tv = (TextView)findViewById(R.id.boardSerial);
            tv.setText(dt.getBoardSerial());

            //NGの場合は振動させる
            if("NG".equals(dt.getStatus())) {
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates for 200 milliseconds.
                vib.vibrate(200);
            }
    }


    @Override
    public void onDefaultResponse(String message) {
        // Shows the task's message as a long toast.
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the service's own CodeReaderBinder, so the cast reaches the live service
        // object.
        readerService = ((CodeReaderService.CodeReaderBinder)service).getService();
        readerService.setOnReadListener(this);
        // The listener is registered first, because connect() does nothing without one.
        readerService.connect();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service's connection is lost unexpectedly; onStop does its own clearing.
        readerService = null;
    }

    @Override
    public void onSppReadData(String code) {
        //受信データが不正（桁数が小さい・大きい）の場合にはイベントを流さない
        if(code.length() < 3 || code.length() > 35) return;

        // For example, a 2- or 36-character code is ignored, while a code of 3 to 35 characters is
        // shown and sent.
        TextView tv = (TextView)findViewById(R.id.qrCode);
        tv.setText(code);

        //一旦画面をクリアする
        tv = (TextView)findViewById(R.id.modelName);
        tv.setText("");

        tv = (TextView)findViewById(R.id.statusMessage);
        tv.setText("");

        tv = (TextView)findViewById(R.id.qrType);
        tv.setText("");

        tv = (TextView)findViewById(R.id.cellSerial);
        tv.setText("");

        tv = (TextView)findViewById(R.id.frameSerial);
        tv.setText("");

        tv = (TextView)findViewById(R.id.boardSerial);
        // These fields stay empty until onNormalResponse fills them from the server's answer.
        tv.setText("");

        //スピナー取得
        Spinner sp = (Spinner)findViewById(R.id.spinner);
        // The spinner position indexes operations directly.
        final int operation = sp.getSelectedItemPosition();
        final String[] operations = {"WI","WO","WT"};

        // Only the scanned code is HTML-escaped; the other values are inserted as they are.
        String xmlString =
                "<xml>" +
                        "<command>first-scan</command>" +
                        "<cellqr>" + TextUtils.htmlEncode(code) + "</cellqr>" +
                        "<imei>" + deviceInfo.getImei() + "</imei>" +
                        "<phoneNo>" + deviceInfo.getPhoneNo() + "</phoneNo>" +
                        "<type>" + operations[operation] + "</type>" +
                        "<testMode>" + (testMode.isChecked() ? "true" : "false") + "</testMode>" +
                        "<bt>" + readerService.getDevice().getAddress() + "</bt>" +
                        "</xml>";
        // This activity is passed as the task's listener, so the reply comes back to
        // onNormalResponse or onDefaultResponse.
        JampanTask task = new JampanTask(this,true);
        task.setTimeOut(2000,5000);
        MultipartData params = new MultipartData(task.getBoundary());
        params.setText("command", "discover");
        params.setXML("data",xmlString);
        params.setFinalize();

        // Sends the multipart body built above under this screen's function code.
        task.execute(appFunctionCode, params.toString());
    }

    @Override
    public void onSppNotice(int code, String message) {
        Switch sw = (Switch) findViewById(R.id.connect_switch);
        switch (code) {
            //接続試行中
            case CodeReaderService.NOTICE_CONNECTING:
                // Keeps the user from toggling the switch while a connect attempt runs.
                sw.setEnabled(false);
                break;
            default:
                // Uses the service state rather than the notice code. For example, after
                // CONNECTION_FAILED the state is NO_CONNECTION, so a checked switch is turned off;
                // that fires onCheckedChanged, which sees no connection and does not call
                // disconnect().
                boolean isConnected = readerService.getState() == CodeReaderService.STATE_CONNECTED;

                //スイッチの表示・ステータスと接続状態が相違する場合は接続状態を優先する
                if(sw.isChecked() != isConnected)
                    sw.setChecked(isConnected);

                //有効化
                sw.setEnabled(true);

                //メッセージを表示する
                Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //連動スイッチ
        if(buttonView.getId() == R.id.connect_switch && readerService != null) {
            //接続・切断
            if (isChecked) {
                // These state checks keep a switch change made by onSppNotice from starting a
                // second connect or disconnect.
                if (readerService.getState() != CodeReaderService.STATE_CONNECTED)
                    readerService.connect();
            } else {
                if (readerService.getState() == CodeReaderService.STATE_CONNECTED)
                    readerService.disconnect();
            }
        }

        switch (buttonView.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
