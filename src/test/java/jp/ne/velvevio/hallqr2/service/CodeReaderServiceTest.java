/*
 * Robolectric tests of CodeReaderService as MainActivity uses it, with ScannerShadow feeding the
 * scanner side. Opening the machine list makes the service connect to the paired scanner, and
 * pieces of input are joined until a carriage return before the screen sees them. A failed
 * connect, a dropped link and a missing paired scanner are each reported as a toast.
 */
package jp.ne.velvevio.hallqr2.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ne.velvevio.hallqr2.AppTestBase;
import jp.ne.velvevio.hallqr2.R;
import jp.ne.velvevio.hallqr2.ScannerShadow;
import jp.ne.velvevio.hallqr2.replacment.MainActivity;
import jp.ne.velvevio.hallqr2.replacment.MenuActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerShadow.class)
public class CodeReaderServiceTest extends AppTestBase {

    /**
     * Each call starts a new MainActivity, and that start is what makes a fresh connection
     * attempt, so the second test retries by calling this again.
     */
    private MainActivity openMachineList(MenuActivity menu) {
        menu.findViewById(R.id.go1NextView).performClick();
        return follow(MainActivity.class);
    }

    @Test
    public void connectsToThePairedScannerAndJoinsPiecesUntilCR() {
        pairScanner("Socket S740 [01A2B3]");
        CodeReaderService service = registerScannerService();
        MenuActivity menu = download(0);
        MainActivity main = openMachineList(menu);
        waitForToast("Socket S740 [01A2B3]に接続しました");
        assertEquals(CodeReaderService.STATE_CONNECTED, service.getState());

        ScannerShadow.send("#PA1");
        // The service already holds the piece without '\r', yet the message view stays empty; only
        // "01\r" completes "#PA101", which also checks row 0.
        waitFor(() -> "#PA1".equals(service.getLastResult()));
        assertEquals("", text(main, R.id.message));
        ScannerShadow.send("01\r");
        waitFor(() -> "#PA101".equals(text(main, R.id.message)));
        assertEquals(0, ((ListView) main.findViewById(R.id.listView1)).getCheckedItemPosition());
    }

    @Test
    public void failedConnectAndLostLinkAreReported() throws Exception {
        pairScanner("Socket S740 [01A2B3]");
        registerScannerService();
        MenuActivity menu = openFromTop(R.id.replacementMenuButton, MenuActivity.class);
        // broken and refuse are static flags, so each is cleared before the next attempt. broken
        // is expected to end in ERROR:408, and refuse in the cannot-connect toast.
        ScannerShadow.broken = true;
        openMachineList(menu);
        waitForToast("ERROR:408");

        ScannerShadow.broken = false;
        ScannerShadow.refuse = true;
        openMachineList(menu);
        waitForToast("Socket S740 [01A2B3]に接続できません");

        ScannerShadow.refuse = false;
        openMachineList(menu);
        waitForToast("Socket S740 [01A2B3]に接続しました");
        // The scanner sends a code and goes away: the link's stream breaks.
        Thread scanner = new Thread(() -> ScannerShadow.send("#PA101\r"));
        // send runs on its own thread, and join waits for it to return before the disconnect toast
        // is awaited.
        scanner.start();
        scanner.join();
        waitForToast("スキャナーから切断されました");
    }

    @Test
    public void withoutAPairedScannerTheListSaysSo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        registerScannerService();
        openMachineList(openFromTop(R.id.replacementMenuButton, MenuActivity.class));
        waitForToast("ペアリングされたスキャナがありません");
    }
}
