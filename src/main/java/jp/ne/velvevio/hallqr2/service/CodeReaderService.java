/*
 * Runs a bound Android service that links to a paired Bluetooth barcode scanner over an RFCOMM
 * serial-port socket. It hands scanned codes and connection notices to one registered listener.
 * connect() picks the scanner and starts a connector thread; when that thread reports success, the
 * main-thread handler starts a reader thread that splits the incoming bytes into CR-terminated
 * codes. Every state change goes through dispatchStateChange, which records the new state and
 * posts the previous one with it, so the handler can tell a failed attempt, a user disconnect and
 * a lost link apart. A listener must be set before connect(), or connect() returns without doing
 * anything.
 */
package jp.ne.velvevio.hallqr2.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class CodeReaderService extends Service {
    protected ConnectorThread connectorThread;
    protected DataReaderThread readerThread;

    private static final String TAG = "CodeReaderService";

    /**
     * Message code for a finished scan, kept apart from the state values -1, 0 and 1, which the
     * handler also receives as message codes.
     */
    public static final int READ_DATA = 10;

    /**
     * Connection states; each value is also the handler message code that dispatchStateChange
     * posts.
     */
    public static final int STATE_CONNECTING = -1;
    public static final int STATE_NO_CONNECTION = 0;
    public static final int STATE_CONNECTED = 1;

    /**
     * Codes passed to OnReadListener.onSppNotice; sendNotice maps each one to its display text.
     */
    public static final int NOTICE_CONNECTING = 200;
    public static final int NOTICE_CONNECTED = 201;
    public static final int NOTICE_DISCONNECTED = 202;
    public static final int NOTICE_CONNECTION_LOST = 203;

    public static final int NOTICE_CONNECTION_FAILED = 401;
    public static final int NOTICE_IO_ERROR = 402;
    public static final int NOTICE_BT_ADAPTER_IS_DISABLE = 406;
    public static final int NOTICE_SCANNER_IS_NOT_FOUND = 407;
    public static final int NOTICE_BT_SOCKET = 408;

    /**
     * Written from the connector and reader threads through dispatchStateChange, and read on the
     * main thread through getState().
     */
    private int state = STATE_NO_CONNECTION;
    /**
     * Holds the text accumulated so far, including a partial scan that no CR has ended yet.
     */
    private String lastResult;
    /**
     * Created by each new ConnectorThread and shared with the reader thread, the handler and
     * disconnect().
     */
    private BluetoothSocket socket = null;
    private BluetoothDevice device = null;

    private OnReadListener listener;

    public int getState() { return state; }

    public String getLastResult() { return lastResult; }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * Each bind gets a new binder, but every binder returns this same service instance.
     */
    public IBinder onBind(Intent intent) {
        return new CodeReaderBinder();
    }

    //コールバック
    public interface OnReadListener {
        public void onSppNotice(int code, String message);
        public void onSppReadData(String code);
    }

    //バインダー
    public class CodeReaderBinder extends Binder {
        public CodeReaderService getService() {
            return CodeReaderService.this;
        }
    }

    //＜SPP(SerialPortProfile)通信用スレッド①コネクタ＞==========================================
    private class ConnectorThread extends Thread {

        //コンストラクタ（ソケットを生成する）
        public ConnectorThread() {
            // Runs on the thread calling connect(), before start(), so device must already be set.
            // If creation throws, the listener gets NOTICE_BT_SOCKET and run() does nothing.
            try {
                // Uses the standard Serial Port Profile UUID; an insecure socket does not require
                // an authenticated link key.
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                Log.i(TAG, "createInsecureRfcommSocketToServiceRecord(" + device.getAddress() + ")");
            }catch(Exception e) {
                Log.e(TAG,"createInsecureRfcommSocketToServiceRecord",e);
                socket = null;
                sendNotice(listener, NOTICE_BT_SOCKET);
            }
        }

        //スレッド実処理
        public void run() {
            // Socket creation already failed in the constructor and was reported as
            // NOTICE_BT_SOCKET.
            if(socket == null) return;
            dispatchStateChange(STATE_CONNECTING);
            try {
                    socket.connect();
            } catch (IOException connectException) {
            }

            // A failed connect is judged here rather than in the catch: a false result moves
            // CONNECTING to NO_CONNECTION, which the handler reports as NOTICE_CONNECTION_FAILED.
            if(socket.isConnected()) {
                dispatchStateChange(STATE_CONNECTED);
            }else {
                dispatchStateChange(STATE_NO_CONNECTION);
            }
        }
    }
    //＜/SPP(SerialPortProfile)通信用スレッド＞=================================================

    //＜SPP(SerialPortProfile)通信用スレッド②データ受信＞==========================================
    private class DataReaderThread extends Thread {

        private final InputStream inputStream;

        /**
         * Called on the main thread by the handler once the socket is connected; if it throws, the
         * listener gets NOTICE_IO_ERROR.
         */
        public DataReaderThread(BluetoothSocket socket) throws IOException {
            inputStream = socket.getInputStream();
        }

        public void run() {
            // One scan may arrive across several reads, so its text is kept in data until a read
            // ends with CR.
            byte[] buffer = new byte[8192];
            int bytes;
            String data = "";

            while(true) {
                try {
                    //データ受信
                    bytes = inputStream.read(buffer);

                    //文字列に加算
                    data += new String(buffer,0,bytes,"MS932");
                    lastResult = data;
                    Log.i(TAG,data);
                    // Only the last byte of each read is checked. For example, reads of "AB" and
                    // then "12\r" build "AB12\r", and only the second read sends "AB12" with CR
                    // and LF removed; a CR in the middle of a read does not split codes.
                    if(buffer[bytes - 1] != 0x0D) {
                        continue;
                    }

                    //ハンドラに送信
                    Message msg = Message.obtain();
                    msg.what = READ_DATA;
                    msg.obj = data.replace("\n","").replace("\r", "");
                    handler.sendMessage(msg);
                    // Reset so that the next scan starts empty.
                    data = "";
                } catch (IOException e) {
                    //ストリームが壊れたら切断
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                    }
                    // Cause 1 lets the handler report CONNECTION_LOST instead of DISCONNECTED.
                    dispatchStateChange(STATE_NO_CONNECTION,1);
                    break;
                }
            }
        }
    }
    //＜/SPP(SerialPortProfile)通信用スレッド＞=================================================

    //ハンドラ
    Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread, so listener callbacks and the reader thread's start happen
        // there; every message, scans included, is dropped while no listener is set.
        public void handleMessage(Message msg) {
            if(listener == null) return;
            switch (msg.what) {
                case STATE_CONNECTING://接続試行開始
                    if(msg.arg2 == STATE_NO_CONNECTION) //直前が未接続であれば
                        sendNotice(listener, NOTICE_CONNECTING);
                    break;
                case STATE_CONNECTED://接続
                    if(msg.arg2 == STATE_CONNECTING) { //直前が接続中であれば
                        try {
                            readerThread = new DataReaderThread(socket);
                        } catch (IOException e) {
                            sendNotice(listener,NOTICE_IO_ERROR);
                            // On a stream error, CONNECTED is not announced, though the recorded
                            // state stays CONNECTED.
                            return;
                        }
                        readerThread.start();
                    }
                    sendNotice(listener, NOTICE_CONNECTED);
                    break;
                case STATE_NO_CONNECTION://未接続（切断・再接続）
                    if(msg.arg2 == STATE_CONNECTED) { //直前が接続であれば
                        // arg1 is 1 only when the reader thread's stream broke; disconnect() and
                        // the connector thread post 0.
                        if(msg.arg1 == 1) {
                            sendNotice(listener, NOTICE_CONNECTION_LOST);
                        }else {
                            sendNotice(listener, NOTICE_DISCONNECTED);
                        }
                    }else if(msg.arg2 == STATE_CONNECTING) { //直前が接続試行中（接続失敗）であれば
                        sendNotice(listener, NOTICE_CONNECTION_FAILED);
                    }
                    break;
                case READ_DATA://データ受信
                    if(listener != null) {
                        listener.onSppReadData((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void dispatchStateChange(int state) {
        dispatchStateChange(state,0);
    }
    /**
     * arg1 carries the cause and arg2 the state before this change. For example, a failed attempt
     * posts what=0 and arg2=-1, which the handler turns into CONNECTION_FAILED.
     */
    private void dispatchStateChange(int state, int cause) {
        int lastState = this.state;
        this.state = state;

        Message msg = Message.obtain();
        msg.what = state;
        msg.arg1 = cause;
        msg.arg2 = lastState; // 前回の状態をmsg.arg2に入れて送る
        handler.sendMessage(msg);
    }

    //接続に関連する通知を処理する
    private void sendNotice(OnReadListener listener, int code) {
        // Codes with no text of their own, such as NOTICE_CONNECTING, are sent with an empty
        // message.
        String message = "";
        switch (code) {
            case NOTICE_CONNECTING:
                break;
            case NOTICE_CONNECTED:
                // device is set by connect() before any connection notice can be posted.
                message = device.getName() + "に接続しました";
                break;
            case NOTICE_DISCONNECTED:
                message = "スキャナーを切断しました";
                break;
            case NOTICE_CONNECTION_LOST:
                message = "スキャナーから切断されました";
                break;
            case NOTICE_CONNECTION_FAILED:
                message = device.getName() + "に接続できません";
                break;
            case NOTICE_IO_ERROR:
                message = "ERROR:401";
                break;
            case NOTICE_BT_ADAPTER_IS_DISABLE:
                message = "Bluetoothが無効です";
                break;
            case NOTICE_SCANNER_IS_NOT_FOUND:
                message = "ペアリングされたスキャナがありません";
                break;
            case NOTICE_BT_SOCKET:
                message = "ERROR:408";
                break;

        }
        listener.onSppNotice(code, message);
    }

    //＜既定のスキャナー取得系メソッド＞



    public static String getDefaultScannerAddress() {
        BluetoothDevice defaultDevice = getDefaultDevice();
        if(defaultDevice != null) {
            return defaultDevice.getAddress();
        }else {
            // Returns an empty string, not null, when there is no adapter or no matching paired
            // device.
            return "";
        }
    }

    public static BluetoothDevice getDefaultDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // The bonded set has no defined order, so when several devices match, any of them may
            // be returned.
            for(BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
                //名前に"Socket"を含み、デバイスクラスが540でないものを選ぶ
                if(pairedDevice.getName() != null && pairedDevice.getName().contains("Socket") && !pairedDevice.getBluetoothClass().toString().equals("540"))
                    return pairedDevice;
            }
        }
        return null;
    }

       //＜APIメソッド＞
    public synchronized void connect() {
        // Without a listener, nothing runs and nothing is reported.
        if(listener == null) return;
        Log.d(TAG, "CodeReaderService.connect start !");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            //エミュレータ対応(Bluetoothは使えないが動作させる)
            listener.onSppNotice(405, "エミュレータではBluetoothは使えません。");
            return;
        }
        //Bluetoothアダプターが無効化されている場合 → エラー
        if (!bluetoothAdapter.isEnabled()) {
            sendNotice(listener, NOTICE_BT_ADAPTER_IS_DISABLE);
            return;
        }

        String address = getDefaultScannerAddress();

        if (address == null || address.equals("")) {
            sendNotice(listener, NOTICE_SCANNER_IS_NOT_FOUND);
            return;
        }

        //デバイス取得
        device = bluetoothAdapter.getRemoteDevice(address);

        //コネクタスレッドの起動
        connectorThread = new ConnectorThread();
        // The constructor creates the socket on the calling thread, while the blocking connect
        // runs on the new thread, so connect() returns at once.
        connectorThread.start();
    }

    /**
     * Closes the socket. A connected link first turns to NO_CONNECTION, so the listener is told
     * DISCONNECTED rather than CONNECTION_LOST when the reader's stream then breaks.
     */
    public synchronized void disconnect() {
            if (state == STATE_CONNECTED) dispatchStateChange(STATE_NO_CONNECTION);
            try {
                //ソケットがあればクローズする
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }

    }



    /**
     * Passing null makes the handler drop every later message, including scans already queued.
     */
    public void setOnReadListener(OnReadListener listener) {
        this.listener = listener;
    }
}
