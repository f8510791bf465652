/*
 * Drives the replacement flow against the server replacement and a scanner faked by ScannerShadow:
 * download, open a machine list, scan codes, then upload. The @Before method pairs the scanner and
 * registers the real CodeReaderService binder, so MainActivity can link to it. machines waits for
 * the connected toast before anything is scanned; scan feeds a code ending in a carriage return
 * and waits until the message view shows it. status joins the menu's 15 counters. reopen rebuilds
 * MainActivity from its intent, which shows whether results were stored.
 */
package jp.ne.velvevio.hallqr2.replacment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.ne.velvevio.hallqr2.AppTestBase;
import jp.ne.velvevio.hallqr2.R;
import jp.ne.velvevio.hallqr2.ScannerShadow;
import jp.ne.velvevio.hallqr2.TopMenuActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerShadow.class)
public class ReplacementTest extends AppTestBase {
    /**
     * Fifteen counter views, three per row over five rows, read in this order by status.
     */
    private static final int[] STATUS = {R.id.a1, R.id.b1, R.id.c1, R.id.a2, R.id.b2, R.id.c2, R.id.a3,
            R.id.b3, R.id.c3, R.id.a4, R.id.b4, R.id.c4, R.id.a5, R.id.b5, R.id.c5};

    @Before
    public void pairTheScanner() {
        // Runs before each test, so every screen finds the same bonded device and a bindable
        // scanner service.
        pairScanner("Socket S740 [01A2B3]");
        registerScannerService();
    }

    private static String status(MenuActivity menu) {
        List<String> cells = new ArrayList<>();
        for (int id : STATUS) cells.add(text(menu, id));
        return String.join(",", cells);
    }

    /** Opens a machine list from the replacement screen, linked to the paired scanner. */
    private MainActivity machines(MenuActivity menu, int goView) {
        // goView picks which machine list the replacement screen opens.
        menu.findViewById(goView).performClick();
        MainActivity main = follow(MainActivity.class);
        // ScannerShadow.socket exists only once the link has created it; waiting for the connected
        // toast keeps send from writing before then.
        waitForToast("Socket S740 [01A2B3]に接続しました");
        return main;
    }

    private static void scan(MainActivity main, String code) {
        // The carriage return ends the code; send encodes it as MS932, as the scanner link reads
        // it.
        ScannerShadow.send(code + "\r");
        // A code that never reaches the message view makes waitFor fail after 15 seconds.
        waitFor(() -> code.equals(text(main, R.id.message)));
    }

    /** The same machine list opened again, with what it reads back from storage. */
    private static MainActivity reopen(MainActivity main) {
        // The new instance gets the same intent but no in-memory rows, so what it shows came from
        // storage.
        return Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
    }

    private static RowData row(MainActivity main, int position) {
        return (RowData) ((ListView) main.findViewById(R.id.listView1)).getItemAtPosition(position);
    }

    private static String statuses(RowData row) {
        // Statuses 0, 1 and 2 are cell, frame and board, -1 where nothing was read.
        return row.getStatus(0) + "," + row.getStatus(1) + "," + row.getStatus(2);
    }

    @Test
    public void downloadListsOpenDaysAndLoadsThePickedReplacement() {
        MenuActivity menu = openFromTop(R.id.replacementMenuButton, MenuActivity.class);
        menu.findViewById(R.id.downloadButton).performClick();
        awaitTask();
        // The pick dialog lists one item per replacement, labelled by its open day.
        assertArrayEquals(new CharSequence[]{"2026-12-24", "2027-01-08"}, shadowOf(latestAlert()).getItems());
        shadowOf(latestAlert()).clickOnItem(0);
        awaitTask();
        assertEquals("0456", text(menu, R.id.ua1));
        assertEquals("駅前店", text(menu, R.id.ub1));
        assertEquals("2026-12-24", text(menu, R.id.uc1));
        assertEquals("2026-12-22", text(menu, R.id.ud1));
        // Loading fills the header from the summary and the counters from the picked replacement's
        // machines.
        assertEquals("0,0,2,0,0,1,0,0,0,0,0,3,0,0,1", status(menu));
    }

    @Test
    public void storedDataIsReplacedOnlyAfter1234IsTyped() {
        MenuActivity menu = download(0);
        // With data stored, each pick asks for confirmation: typing 4321 keeps replacement 0456
        // shown, and only 1234 replaces it with 0457.
        for (String[] typedThenShown : new String[][]{{"4321", "0456"}, {"1234", "0457"}}) {
            pick(menu, 1);
            AlertDialog confirm = latestAlert();
            assertEquals("既存のデータを削除します。", shadowOf(confirm).getTitle().toString());
            ((EditText) shadowOf(confirm).getView()).setText(typedThenShown[0]);
            clickButton(confirm, AlertDialog.BUTTON_POSITIVE);
            assertEquals(typedThenShown[1], text(menu, R.id.ua1));
        }
        assertEquals("本町店", text(menu, R.id.ub1));
        assertEquals("0,0,1,0,0,0,0,0,0,0,0,1,0,0,0", status(menu));
    }

    @Test
    public void withoutASessionDownloadAndUploadAskToLogIn() {
        // An unregistered number leaves no session, so both download and upload ask to log in
        // first, and agreeing finishes the menu.
        setUpUser();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09000000000");
        TopMenuActivity top = launch();
        awaitTask();
        top.findViewById(R.id.replacementMenuButton).performClick();
        MenuActivity menu = follow(MenuActivity.class);
        for (int button : new int[]{R.id.downloadButton, R.id.uploadButton}) {
            menu.findViewById(button).performClick();
            assertEquals("ログインしますか？", shadowOf(latestAlert()).getMessage().toString());
        }
        clickButton(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void machineListSelectsByPositionCodeAndMatchesAutomatically() {
        MainActivity main = machines(download(0), R.id.go1NextView);
        assertEquals("撤去台", main.getTitle().toString());
        ListView list = main.findViewById(R.id.listView1);
        assertEquals(3, list.getCount());
        // A freshly inflated row starts unchecked, so a checked row means a real selection.
        assertFalse(((Checkable) main.getLayoutInflater().inflate(R.layout.row, null)).isChecked());

        // A position code without a number selects nothing.
        scan(main, "#PA");
        // A position code with a trailing letter selects nothing either; #PA101 then checks row 0.
        scan(main, "#PA1x");
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        scan(main, "#PA101");
        assertEquals(0, list.getCheckedItemPosition());
        // Selecting a row fills the detail views with its expected serials.
        assertEquals("セル", text(main, R.id.cellSerialTitle));
        assertEquals("ABH-M123456", text(main, R.id.cellSerial));
        assertEquals("ABH-M654321", text(main, R.id.frameSerial));
        scan(main, "M1AB200123456");
        scan(main, "M0AB200654321");
        // In automatic mode each code goes to its own component: cell and frame match, while the
        // board code matches nothing and is shown as read.
        scan(main, "M2AB200999999");
        assertEquals(RowData.S_MATCHED + "," + RowData.S_MATCHED + "," + RowData.S_UNMATCHED, statuses(row(main, 0)));
        assertEquals("M2AB200999999", text(main, R.id.boardQr));

        MainActivity again = reopen(main);
        assertEquals(statuses(row(main, 0)), statuses(row(again, 0)));
        // The reopened row keeps the statuses and the raw cell code read before.
        assertEquals("M1AB200123456", row(again, 0).getCellQr());
    }

    @Test
    public void manualModeMatchesTheChosenComponentAndRecordsVisualResults() {
        MainActivity main = machines(download(0), R.id.go1NextView);
        Switch autoMode = actionBarSwitch(main);
        // Automatic mode is on by default; turning it off shows the manual-mode toast and the
        // barcode view.
        assertTrue(autoMode.isChecked());
        autoMode.performClick();
        assertEquals("セル･枠･基板を画面から選択して突合します", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.barcode).getVisibility());

        scan(main, "#PA101");
        // In manual mode, tapping a component row chooses where the next code goes; the marker on
        // the board records visual OK.
        main.findViewById(R.id.boardRow).performClick();
        scan(main, "###OK###");
        main.findViewById(R.id.frameRow).performClick();
        scan(main, "ABH-M654321");
        scan(main, "###NG###");
        // The frame keeps the rough match from its printed serial, while the final NG marker lands
        // on the cell as visual NG.
        assertEquals(RowData.S_VISUAL_NG + "," + RowData.S_MATCH_ROUGH + "," + RowData.S_VISUAL_OK, statuses(row(main, 0)));
        MainActivity again = reopen(main);
        assertEquals(statuses(row(main, 0)), statuses(row(again, 0)));
    }

    @Test
    public void separatableSlotRules() {
        MenuActivity menu = download(0);
        // Cell and frame share one serial: a full cell match marks the frame visually OK.
        MainActivity removed = machines(menu, R.id.go1NextView);
        scan(removed, "#PA106");
        scan(removed, "PD-1-234/567890");
        // Row 1 is position 106; its board stays -1 because no board code was read.
        assertEquals(RowData.S_MATCHED + "," + RowData.S_VISUAL_OK + ",-1", statuses(row(removed, 1)));
        // A slot whose cell serial is in no known format is of unknown codec, and its board still matches.
        scan(removed, "#PA107");
        scan(removed, "9901234");
        assertEquals(SerialType.CODEC_NONE, row(removed, 2).getCodec());
        assertEquals(RowData.S_MATCHED, row(removed, 2).getStatus(2));
        // A cell code that is the frame's serial counts as the frame.
        MainActivity moved = machines(menu, R.id.go2NextView);
        scan(moved, "#PA102");
        scan(moved, "HPS529-665294");
        assertEquals("-1," + RowData.S_MATCHED + ",-1", statuses(row(moved, 0)));
        // A frame code on a slot that is not separatable stays on the row and is not saved.
        MainActivity after = machines(menu, R.id.go7NextView);
        scan(after, "#PA103");
        scan(after, "#FR000001");
        assertEquals(RowData.S_UNMATCHED, row(after, 2).getStatus(1));
        MainActivity again = reopen(after);
        // After reopening, the frame status reads 0 rather than unmatched, so the result was never
        // stored.
        assertEquals(0, row(again, 2).getStatus(1));
    }

    @Test
    public void codeNeedsASelectedMachineAndLongPressClearsTheRow() {
        MainActivity main = machines(download(0), R.id.go1NextView);
        scan(main, "M1AB200123456");
        // A code scanned before any row is selected is dropped with a prompt toast.
        assertEquals("遊技台を選択してください。", ShadowToast.getTextOfLatestToast());
        scan(main, "#PA101");
        scan(main, "M1AB200123456");
        assertEquals(RowData.S_MATCHED, row(main, 0).getStatus(0));

        ListView list = main.findViewById(R.id.listView1);
        // Calls the long-click listener directly on row 0; the confirmation names the row's
        // position number.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals("101番台の読み取りデータをクリアしますか？", shadowOf(latestAlert()).getMessage().toString());
        clickButton(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // Clearing resets all three statuses to -1 and drops the cell code, both in memory and in
        // storage.
        assertEquals("-1,-1,-1", statuses(row(main, 0)));
        assertNull(row(main, 0).getCellQr());
        MainActivity again = reopen(main);
        assertEquals("-1,-1,-1", statuses(row(again, 0)));
    }

    @Test
    public void uploadSendsTheStoredResults() {
        MenuActivity menu = download(0);
        MainActivity main = machines(menu, R.id.go1NextView);
        scan(main, "#PA101");
        scan(main, "M1AB200123456");
        // The board code holds an ampersand, which the uploaded XML must escape.
        scan(main, "#BD1&2");

        menu.findViewById(R.id.uploadButton).performClick();
        assertEquals("結果をアップロードしますか。", shadowOf(latestAlert()).getMessage().toString());
        clickButton(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        awaitTask();
        assertEquals("アップロードが完了しました。", ShadowToast.getTextOfLatestToast());
        // The server replacement keeps every uploaded body, and here exactly one upload arrived.
        assertEquals(1, server.uploads.size());
        String uploaded = server.uploads.get(0);
        assertTrue(uploaded, uploaded.startsWith("<result replacementNo=\"0456\" sectionCode=\"S010\" openDay=\"2026-12-24\">"));
        // The cell's match gives status 1, the frame that was never read is written as null with
        // -1, and the board's unmatched code gives 2.
        assertTrue(uploaded, uploaded.contains("<DetachedMachine positionNo=\"101\" cellId=\"C101\" cellQr=\"M1AB200123456\" "
                + "frameQr=\"null\" boardQr=\"#BD1&amp;2\" cellQrStatus=\"1\" frameQrStatus=\"-1\" boardQrStatus=\"2\" />"));
    }
}
