/*
 * Robolectric tests of WarehouseQrActivity, with ScannerShadow feeding codes to CodeReaderService.
 * The connect switch starts and ends the scanner link. Each accepted code is shown in qrCode and
 * sent with the spinner's operation, and the reply fills the model, QR type and serial fields or
 * shows a toast. Codes of the wrong length are dropped before any dialog opens. Stopping the
 * screen releases the scanner, and restarting it connects exactly once more.
 */
package jp.ne.velvevio.hallqr2.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.ne.velvevio.hallqr2.AppTestBase;
import jp.ne.velvevio.hallqr2.R;
import jp.ne.velvevio.hallqr2.ScannerShadow;
import jp.ne.velvevio.hallqr2.service.CodeReaderService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerShadow.class)
public class WarehouseQrActivityTest extends AppTestBase {

    /** The scanner reads code, and the screen sends it and shows the server's answer. */
    private static void scan(WarehouseQrActivity screen, String code) {
        // The latest dialog is captured first so that the wait can tell when this scan has opened
        // a new one; awaitTask then lets the request finish before the caller checks the fields.
        Dialog before = ShadowDialog.getLatestDialog();
        ScannerShadow.send(code + "\r");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(code, text(screen, R.id.qrCode));
        awaitTask();
    }

    @Test
    public void switchConnectsAndEachScanIsReportedWithTheChosenOperation() {
        pairScanner("Socket S740 [01A2B3]");
        registerScannerService();
        // With refuse set, the automatic connect on opening fails, which leaves the switch off but
        // still enabled; the click made after clearing refuse connects.
        ScannerShadow.refuse = true;
        WarehouseQrActivity screen = openFromTop(R.id.warehouseMenuButton, WarehouseQrActivity.class);
        waitForToast("Socket S740 [01A2B3]に接続できません");
        Switch connect = screen.findViewById(R.id.connect_switch);
        assertFalse(connect.isChecked());
        assertTrue(connect.isEnabled());

        ScannerShadow.refuse = false;
        connect.performClick();
        waitForToast("Socket S740 [01A2B3]に接続しました");
        assertTrue(connect.isChecked());
        assertTrue(connect.isEnabled());

        Spinner operation = screen.findViewById(R.id.spinner);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // HPS100-000001 goes in with the default operation, out with item 1, then out again, which
        // gets "在庫にありません". Only that failed scan is expected to vibrate, for 200 ms.
        scan(screen, "HPS100-000001");
        assertEquals("パチスロ北の星", text(screen, R.id.modelName));
        assertEquals("入庫しました", text(screen, R.id.statusMessage));
        assertEquals("UNIVERSAL", text(screen, R.id.qrType));
        assertEquals("HPS100-000001", text(screen, R.id.cellSerial));
        assertEquals("HPS100-000002", text(screen, R.id.frameSerial));
        assertEquals("1000001", text(screen, R.id.boardSerial));
        operation.setSelection(1);
        scan(screen, "HPS100-000001");
        assertEquals("出庫しました", text(screen, R.id.statusMessage));
        assertFalse(shadowOf(vibrator).isVibrating());
        scan(screen, "HPS100-000001");
        assertEquals("在庫にありません", text(screen, R.id.statusMessage));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // In test mode the server answers but keeps its stock as it is.
        actionBarSwitch(screen).performClick();
        // ABCK765432 is taken out in test mode and is then still reported in stock with operation
        // 2, which shows that the out-scan left the stock unchanged.
        scan(screen, "ABCK765432");
        assertEquals("出庫しました(テスト)", text(screen, R.id.statusMessage));
        operation.setSelection(2);
        scan(screen, "ABCK765432");
        assertEquals("在庫にあります(テスト)", text(screen, R.id.statusMessage));

        connect.performClick();
        assertFalse(ScannerShadow.socket.isConnected());
    }

    @Test
    public void codesOutOfLengthAreIgnoredAndServerErrorsToasted() {
        pairScanner("Socket S740 [01A2B3]");
        CodeReaderService service = registerScannerService();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09000000000");
        WarehouseQrActivity screen = openFromTop(R.id.warehouseMenuButton, WarehouseQrActivity.class);
        waitForToast("Socket S740 [01A2B3]に接続しました");
        Dialog before = ShadowDialog.getLatestDialog();
        // The 2-character and 36-character codes both reach the service, which keeps the '\r', yet
        // neither fills qrCode nor opens a dialog. The 10- and 13-character codes in these tests
        // are accepted.
        for (String code : new String[]{"AB", "HPS100-000001-HPS100-000002-HPS10000"}) {
            ScannerShadow.send(code + "\r");
            waitFor(() -> (code + "\r").equals(service.getLastResult()));
            idle();
            assertEquals("", text(screen, R.id.qrCode));
            assertEquals(before, ShadowDialog.getLatestDialog());
        }
        scan(screen, "HPS100-000001");
        assertEquals("ログインしていません", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.modelName));
    }

    @Test
    public void leavingReleasesTheScannerAndComingBackConnectsOnce() {
        pairScanner("Socket S740 [01A2B3]");
        CodeReaderService service = registerScannerService();
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        setUpUser();
        launch().findViewById(R.id.warehouseMenuButton).performClick();
        // With hold set, the connect stays in CONNECTING. The screen is stopped before the connect
        // is unblocked, and the socket must then end up closed.
        ScannerShadow.hold = true;
        ActivityController<WarehouseQrActivity> screen =
                Robolectric.buildActivity(WarehouseQrActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> service.getState() == CodeReaderService.STATE_CONNECTING);
        screen.stop();
        shadowOf(ScannerShadow.socket).unblockConnect();
        waitFor(() -> service.getState() != CodeReaderService.STATE_CONNECTING);
        assertFalse(ScannerShadow.socket.isConnected());

        ScannerShadow.hold = false;
        screen.restart();
        waitForToast("Socket S740 [01A2B3]に接続しました");
        // links counts connects over the whole test: the released one and the one after restart
        // make two, so restart connects just once.
        assertEquals(2, ScannerShadow.links);
    }

    @Test
    public void switchDoesNothingBeforeTheServiceIsBound() {
        // The service cannot be bound, so a click on the switch must not connect, and no link is
        // counted.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CodeReaderService.class));
        WarehouseQrActivity screen = openFromTop(R.id.warehouseMenuButton, WarehouseQrActivity.class);
        screen.findViewById(R.id.connect_switch).performClick();
        assertEquals(0, ScannerShadow.links);
    }
}
