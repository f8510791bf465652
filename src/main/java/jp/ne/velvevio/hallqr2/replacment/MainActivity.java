/*
 * Shows the machine rows chosen by the spinnerItemNo extra and checks serials scanned through a
 * bound CodeReaderService against the checked row. onStart binds the service, onServiceConnected
 * registers this activity as listener and connects, and onStop disconnects and unbinds. Each scan
 * reaches onSppReadData: a "#PA" code selects a row, and any other code is compared with that
 * row's cell, frame or board serial. The component comes from the QR in auto mode, or from the
 * cursor the user tapped in manual mode. Results go into the row's status, redraw the list, and
 * are saved through DataFactory with a flag that is true for spinnerItemNo 4 and up.
 */
package jp.ne.velvevio.hallqr2.replacment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import jp.ne.velvevio.hallqr2.R;
import jp.ne.velvevio.hallqr2.service.CodeReaderService;

/**
 * main activity
 */
public class MainActivity extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener,
        ServiceConnection, CodeReaderService.OnReadListener {

    /**
     * Stays null until onCreate finds data. onSppReadData returns early while it is null.
     */
    private MachineAdapter adapter = null;
    private ListView listView = null;
    private DataFactory dataFactory = null;
    private Switch autoMode;
    // 1:セル 2:枠 3:基板
    private int currentComponent = QrData.COMP_CELL;

    /**
     * Set in onServiceConnected, and cleared in onStop and onServiceDisconnected.
     */
    CodeReaderService readerService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replacement_detail);

        dataFactory = new DataFactory(getApplicationContext());

        listView = (ListView) findViewById(R.id.listView1);
        listView.setSelected(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // adapter is still null at this point; the real adapter is attached below once data has
        // loaded.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new RowOnClickListener());
        listView.setOnItemLongClickListener(new RowOnItemLongClickListener());

        // Components
        View[] tablerow = {
                findViewById(R.id.cellRow),
                findViewById(R.id.frameRow),
                findViewById(R.id.boardRow)
        };
        // Tapping a component row moves the cursor. Manual-mode matching checks against the
        // component the cursor marks, while auto mode overwrites it from the QR.
        tablerow[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentComponent = QrData.COMP_CELL;
                refreshCursor();
            }
        });
        tablerow[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentComponent = QrData.COMP_FRAME;
                refreshCursor();
            }
        });
        tablerow[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentComponent = QrData.COMP_BOARD;
                refreshCursor();
            }
        });

        // The same index picks one of the eight titles below, so it must lie between 0 and 7.
        int spinnerItemNo = getIntent().getIntExtra("spinnerItemNo", 0);
        ArrayList<RowData> data = dataFactory.getCoreData(spinnerItemNo);
        if (data != null) {
            adapter = new MachineAdapter(this, R.layout.row, data);
            listView.setAdapter(adapter);
            // No row is chosen yet, so the detail panel starts blank.
            clearSerial();
        } else {
            // With no data the adapter field stays null, so scans only update the message text.
            listView.setAdapter(null);
        }

        // タイトル
        String[] title = {
                "撤去台＋店内移動の取外台", "撤去台", "店内移動の取外台",
                "-- before 全台 --", "導入台＋店内移動の取付台", "導入台",
                "店内移動の取付台", "入れ替え後の全台"
        };
        this.setTitle(title[spinnerItemNo]);
    }

    @Override
    public void onStart() {
        super.onStart();

        // リーダーサービスにバインドする
        Intent intent = new Intent(this, CodeReaderService.class);
        // The service is not yet known here, as onStop clears it. In that case connect() runs from
        // onServiceConnected instead.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (readerService != null && readerService.getState() == CodeReaderService.STATE_NO_CONNECTION) {
            readerService.connect();
        }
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
        // Disconnects while connected or connecting, then unbinds before super.onStop to pair with
        // the bind in onStart, which connects again.
        if (readerService != null && readerService.getState() != CodeReaderService.STATE_NO_CONNECTION) {
            readerService.disconnect();
        }
        unbindService(this);
        readerService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_warehouse_header, menu);
        // autoMode is assigned only here, and the matching step in onSppReadData calls isChecked
        // on it. The switch is set checked before the listener is attached, so this initial state
        // shows no toast and leaves the barcode view as laid out.
        autoMode = (Switch) menu.findItem(R.id.action_auto_mode).getActionView();
        autoMode.setChecked(true);
        autoMode.setOnCheckedChangeListener(this);
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        Toast.makeText(getApplicationContext(),
                autoMode.isChecked() ? "セル･枠･基板をQRコードから判定します" :
                        "セル･枠･基板を画面から選択して突合します",
                Toast.LENGTH_LONG)
                .show();

        // The barcode view is hidden in auto mode and shown in manual mode.
        findViewById(R.id.barcode).setVisibility(b ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The listener is registered before connect so that notices raised while connecting reach
        // this activity.
        this.readerService = ((CodeReaderService.CodeReaderBinder) service).getService();
        this.readerService.setOnReadListener(this); // 受信イベントのリスナー設定
        readerService.connect();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only drops the reference; no reconnect is tried here.
        this.readerService = null;
    }

    /**
     * 受信イベント
     *
     * @param message　受信したデータ
     */
    @Override
    public void onSppReadData(String message) {
        final String EXTRA_POSITION_NUMBER = "#PA";

        ((TextView) findViewById(R.id.message)).setText(message);

        if (adapter == null) {
            return;
        }

        // Only lengths 3 to 35 are processed, and the minimum of 3 also keeps substring(0, 3) in
        // range.
        if (message.length() < 3) {
            // 3桁より短いデータは無視
            return;
        }

        if (message.length() > 35) {
            // 35桁より長いデータは無視
            return;
        }

        // A code such as "#PA125" selects the row with position number 125. An unknown number, or
        // none, changes nothing. Position codes never record a match.
        if (message.substring(0, 3).equals(EXTRA_POSITION_NUMBER)) {
            // 台番号のQRコード
            int positionNo;
            try {
                positionNo = Integer.parseInt(message.substring(3));
            } catch (NumberFormatException e) {
                return;
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getPositionNo() == positionNo) {
                    // Checking the row makes getCheckedItemPosition return it for later scans.
                    // setSelection scrolls it into view, and refreshSerial shows its serials and
                    // resets the cursor to cell.
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                    refreshSerial(adapter.getItem(i));
                    return;
                }
            }
            return;
        }

        QrData qrData = new QrData(message);

        // In single-choice mode this is negative when no row is checked. A row becomes checked by
        // a tap or by a position code.
        int itemNo = listView.getCheckedItemPosition();
        if (itemNo < 0) {
            Toast.makeText(getApplicationContext(),
                    "遊技台を選択してください。",
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        RowData sData = adapter.getItem(itemNo);

        // 突合処理
        int positionNo = sData.getPositionNo();
        // status stays S_NONE when auto mode cannot tell the component, so nothing is saved in
        // that case, though refreshSerial still runs at the end.
        int status = RowData.S_NONE;
        String serial = qrData.getPureSerial();
        String checkSerial = "";
        boolean checkSeatChange = false;

        if (autoMode.isChecked()) {

            // The row's separatable flag is handed to qrData before its method and component are
            // read below.
            qrData.setSeparatable(sData.getSeparatable());
            // M_NONE only shows a warning; matching still goes on below.
            if (qrData.getMethod() == QrData.M_NONE) {
                Toast.makeText(getApplicationContext()
                        , "セル･枠･基板の自動判定をOFFにしてスキャンしてください"
                        , Toast.LENGTH_SHORT)
                        .show();
            }

            // 分離可能なスロット（NKS以外）かをチェック
            checkSeatChange = false;
            // getCodec is the value MachineAdapter stored with setCodec when the row was drawn.
            if (sData.getPsType().equalsIgnoreCase("S")
                    && !sData.getCodec().equals(SerialType.CODEC_NKS)
                    && sData.getSeparatable().equals("1")) {
                checkSeatChange = true;
            }

            // セル=枠か
            boolean cellMatchFrame = true;
            if (!sData.getCellSerial().equals(sData.getFrameSerial())) {
                cellMatchFrame = false;
            }

            // The GSCM and SMAP methods downgrade a successful match to a rough match.
            Integer[] rough = {QrData.M_GSCM, QrData.M_SMAP};

            // An unknown component leaves the cursor, the status and the list unchanged.
            if (qrData.getComponent() != QrData.COMP_UNKNOWN) {
                currentComponent = qrData.getComponent();
                refreshCursor();
                switch (qrData.getComponent()) {
                    case QrData.COMP_CELL:
                        checkSerial = sData.getCellSerial();
                        break;
                    case QrData.COMP_FRAME:
                        checkSerial = sData.getFrameSerial();
                        break;
                    case QrData.COMP_BOARD:
                        checkSerial = sData.getBoardSerial();
                        break;
                    default:
                        checkSerial = "";
                }

                boolean match = SerialMatch.autoMatch(sData.getCodec(), checkSerial, serial);

                // セルとして一致しなくても枠のシリアルと一致すれば枠として扱う
                if (!match
                        && qrData.getComponent() == QrData.COMP_CELL
                        && checkSeatChange
                        && !cellMatchFrame
                        && SerialMatch.manualMatch(sData.getFrameSerial(), serial)) {
                    // From here on the result is recorded and saved as the frame, because
                    // currentComponent drives both the status index and the saved component.
                    currentComponent = QrData.COMP_FRAME;
                    match = true;
                }

                if (match) {
                    // Example: a match read with M_GSCM becomes S_MATCH_ROUGH, while a match read
                    // with any other method, including M_NONE, becomes S_MATCHED.
                    status = Arrays.asList(rough).contains(qrData.getMethod()) ?
                            RowData.S_MATCH_ROUGH : RowData.S_MATCHED;
                } else {
                    status = RowData.S_UNMATCHED;
                }
                // Status slots are indexed by component minus one: cell 0, frame 1, board 2.
                sData.setStatus(currentComponent - 1, status, message);
                // When cell and frame share one serial, a full cell match also marks the frame
                // visually OK and saves it at once as the frame.
                if (currentComponent == QrData.COMP_CELL
                        && status == RowData.S_MATCHED
                        && checkSeatChange && cellMatchFrame) {
                    // セルと枠が同じ場合、枠を自動的にOKにする
                    sData.setStatus(1, RowData.S_VISUAL_OK, "###ok###");

                    // This saves the frame on its own; the general save below then stores the cell
                    // result.
                    int sqlNo = getIntent().getIntExtra("spinnerItemNo", 0);
                    dataFactory.setQrCode(
                            (sqlNo >= 4),
                            positionNo,
                            QrData.COMP_FRAME,
                            "###ok###",
                            RowData.S_VISUAL_OK);
                }
                adapter.notifyDataSetChanged();
            }

        } else {

            // Manual mode ignores the QR's component and checks against the component the cursor
            // marks.
            switch (currentComponent) {
                case QrData.COMP_CELL:
                    checkSerial = sData.getCellSerial();
                    break;
                case QrData.COMP_FRAME:
                    checkSerial = sData.getFrameSerial();
                    break;
                case QrData.COMP_BOARD:
                    checkSerial = sData.getBoardSerial();
                    break;
                default:
                    checkSerial = "";
            }

            // The markers are compared exactly with the pure serial. A manual serial match is only
            // ever recorded as rough, never as S_MATCHED.
            if (serial.equals("###OK###")) {
                status = RowData.S_VISUAL_OK;
            } else if (serial.equals("###NG###")) {
                status = RowData.S_VISUAL_NG;
            } else {
                if (SerialMatch.manualMatch(checkSerial, serial)) {
                    status = RowData.S_MATCH_ROUGH;
                } else {
                    status = RowData.S_UNMATCHED;
                }
            }
            sData.setStatus(currentComponent - 1, status, message);
            adapter.notifyDataSetChanged();
        }

        // 突合結果を保存
        if (status != RowData.S_NONE) {
            // Every save passes the same flag, true when spinnerItemNo is 4 or more.
            int sqlNo = getIntent().getIntExtra("spinnerItemNo", 0);

            // A frame-tagged QR on a row whose separatable flag is "0" is not saved, and the
            // return skips refreshSerial. The in-memory status set above stays in place.
            if (qrData.getComponent() == QrData.COMP_FRAME && sData.getSeparatable().equals("0")) {
                return;
            }
            dataFactory.setQrCode(
                    (sqlNo >= 4),
                    positionNo,
                    currentComponent,
                    message,
                    status);
        }

        // Redraws the panel and puts the cursor back on cell after every scan that reaches this
        // point.
        refreshSerial(sData);
    }

    @Override
    public void onSppNotice(int key, String msg) {
        // NOTICE_CONNECTING is not shown; every other notice is shown as a toast.
        if (key != CodeReaderService.NOTICE_CONNECTING) {
            Toast.makeText(getApplicationContext(),
                    msg,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * At most one of the three cursors shows the play icon; a value outside the three components
     * clears them all.
     */
    private void refreshCursor() {
        ((ImageView) findViewById(R.id.cursor1)).setImageResource(
                currentComponent == QrData.COMP_CELL ? android.R.drawable.ic_media_play : 0);
        ((ImageView) findViewById(R.id.cursor2)).setImageResource(
                currentComponent == QrData.COMP_FRAME ? android.R.drawable.ic_media_play : 0);
        ((ImageView) findViewById(R.id.cursor3)).setImageResource(
                currentComponent == QrData.COMP_BOARD ? android.R.drawable.ic_media_play : 0);
    }

    /**
     * Blanks the serials, their labels and the last QR texts.
     */
    private void clearSerial() {
        ((TextView) findViewById(R.id.cellSerial)).setText("");
        ((TextView) findViewById(R.id.frameSerial)).setText("");
        ((TextView) findViewById(R.id.boardSerial)).setText("");
        ((TextView) findViewById(R.id.cellSerialTitle)).setText("");
        ((TextView) findViewById(R.id.frameSerialTitle)).setText("");
        ((TextView) findViewById(R.id.boardSerialTitle)).setText("");
        ((TextView) findViewById(R.id.cellQr)).setText("");
        ((TextView) findViewById(R.id.frameQr)).setText("");
        ((TextView) findViewById(R.id.boardQr)).setText("");
    }

    private void refreshSerial(RowData row) {
        if (row == null) {
            return;
        }

        // シリアル
        TextView[] serialTextView = {
                (TextView) findViewById(R.id.cellSerial),
                (TextView) findViewById(R.id.frameSerial),
                (TextView) findViewById(R.id.boardSerial),
        };

        serialTextView[0].setText(row.getCellSerial());
        // The frame serial is shown only when the row's separatable flag is "1"; this test allows
        // null, but the label code below does not for types other than "P".
        serialTextView[1].setText((row.getSeparatable() != null && row.getSeparatable().equals("1")) ? row.getFrameSerial() : "");
        serialTextView[2].setText(row.getBoardSerial());

        // シリアルの項目名
        TextView cellTitle = (TextView) findViewById(R.id.cellSerialTitle);
        TextView frameTitle = (TextView) findViewById(R.id.frameSerialTitle);
        TextView boardTitle = (TextView) findViewById(R.id.boardSerialTitle);

        // A row with no type gets no labels. "P" rows use one label set, and other types choose
        // between two sets by the separatable flag.
        if (row.getPsType() == null) {
            cellTitle.setText("");
            frameTitle.setText("");
            boardTitle.setText("");
        } else {
            boardTitle.setText("基板");
            if (row.getPsType().equals("P")) {
                cellTitle.setText("セル");
                frameTitle.setText("枠");
            } else {
                if (row.getSeparatable().equals("1")) {
                    cellTitle.setText("回胴");
                    frameTitle.setText("筐体");
                    boardTitle.setText("基板");
                } else {
                    cellTitle.setText("本体");
                    frameTitle.setText("");
                    boardTitle.setText("基板");
                }
            }
        }

        // QR
        TextView[] qrTextView = {
                (TextView) findViewById(R.id.cellQr),
                (TextView) findViewById(R.id.frameQr),
                (TextView) findViewById(R.id.boardQr),
        };
        // Shows the raw QR text last stored for each component.
        qrTextView[0].setText(row.getCellQr());
        qrTextView[1].setText(row.getFrameQr());
        qrTextView[2].setText(row.getBoardQr());

        // Every time a row is shown, the cursor goes back to cell, so manual scanning starts again
        // from the cell.
        currentComponent = QrData.COMP_CELL;
        refreshCursor();
    }

    /**
     * 行が押された時
     */
    private class RowOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView) parent;

            // Shows the tapped row's details. Single-choice mode also marks it checked, so later
            // scans go to this row.
            RowData data = (RowData) listView.getItemAtPosition(position);
            refreshSerial(data);
        }
    }

    /**
     * 行が長押しされた時
     */
    private class RowOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final RowData data = adapter.getItem(position);
            final int positionNo = data.getPositionNo();

            // ダイアログ
            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("読み取りデータのクリア")
                    .setMessage(data.getPositionNo() + "番台の読み取りデータをクリアしますか？")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int sqlNo = getIntent().getIntExtra("spinnerItemNo", 0);
                            // Clears the stored row first, then the in-memory row, then redraws
                            // the list and the panel.
                            dataFactory.clearRow((sqlNo >= 4), positionNo);
                            data.clear();
                            adapter.notifyDataSetChanged();
                            refreshSerial(data);

                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            return true;
        }
    }
}
