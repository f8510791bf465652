/*
 * Tests the top screen's start gate, its login and its menu, using AppTestBase's server
 * replacement and telephony shadow. The gate shows the agreement dialog first, then asks for
 * READ_PHONE_STATE, and the phone number stays empty until both are settled. Launching with both
 * in place starts a login task; awaitTask waits for it before toasts and views are checked.
 * Further tests cover the server's answers, a retry after the server is down, the contract ID
 * dialog, each menu item, and the same gate on the replacement screen.
 */
package jp.ne.velvevio.hallqr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jampan.JampanServer;
import jp.ne.velvevio.hallqr2.replacment.MenuActivity;
import jp.ne.velvevio.jampanclient.SmapUtil;

@RunWith(RobolectricTestRunner.class)
public class TopMenuActivityTest extends AppTestBase {

    @Test
    public void agreementThenPermissionBeforeAnyPhoneData() {
        // Neither the agreement nor the permission is set, so launch must show the warning dialog
        // first, with the phone number field still empty.
        setContractId(serverUrl());
        TopMenuActivity top = launch();
        AlertDialog agreement = latestAlert();
        assertEquals("警告", shadowOf(agreement).getTitle().toString());
        assertEquals("", text(top, R.id.phoneNo));

        // Accepting stores the agreement and opens a second, different dialog that asks for the
        // permission.
        clickButton(agreement, AlertDialog.BUTTON_POSITIVE);
        assertTrue(SmapUtil.getAgreement(app));
        AlertDialog permission = latestAlert();
        assertNotSame(agreement, permission);
        assertEquals("このアプリに電話番号の読み取り権限を付与してください。", shadowOf(permission).getMessage().toString());
        clickButton(permission, AlertDialog.BUTTON_POSITIVE);
        // That dialog's positive button requests exactly READ_PHONE_STATE, checked as the first
        // entry of the last request.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(top).getLastRequestedPermission().requestedPermissions[0]);
        // A cancelled request comes back with empty arrays.
        top.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Even after both dialogs, the phone number field stays empty because the request came
        // back cancelled.
        assertEquals("", text(top, R.id.phoneNo));
    }

    @Test
    public void replacementScreenRepeatsTheGateOnStart() {
        setUpUser();
        launch().findViewById(R.id.replacementMenuButton).performClick();
        // The intent is taken before the agreement and permission are withdrawn, so the
        // replacement screen starts with the gate closed again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        SmapUtil.setAgreement(app, false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        AlertDialog agreement = latestAlert();
        assertEquals("警告", shadowOf(agreement).getTitle().toString());
        clickButton(agreement, AlertDialog.BUTTON_POSITIVE);
        assertTrue(SmapUtil.getAgreement(app));
        assertEquals("このアプリに電話番号の読み取り権限を付与してください。", shadowOf(latestAlert()).getMessage().toString());
        // Declining the permission on the replacement screen finishes that screen.
        clickButton(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        // Without setUpUser the agreement dialog opens; declining it finishes the top screen and
        // leaves the agreement false.
        TopMenuActivity top = launch();
        clickButton(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(top.isFinishing());
        assertFalse(SmapUtil.getAgreement(app));
    }

    @Test
    public void startLogsInByPhoneNumberAndShowsTheFacts() {
        // The scanner is paired before launch so that the scanner field can show the bonded
        // device's name.
        pairScanner("Socket S740 [01A2B3]");
        setUpUser();
        TopMenuActivity top = launch();
        awaitTask();
        assertEquals("ホール 太郎", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, top.findViewById(R.id.loginButton).getVisibility());
        // A successful login leaves a session cookie, which the replacement screen later needs for
        // download and upload.
        assertTrue(SmapUtil.hasCookie(top));
        assertEquals("08099999999", text(top, R.id.phoneNo));
        assertEquals("Socket S740 [01A2B3]", text(top, R.id.scanner));
        assertEquals("2.1.4.5", text(top, R.id.versionInfo));
    }

    @Test
    public void serverAnswerDecidesToastAndLoginButton() {
        setUpUser();
        // A number unknown to the server data gives a not-registered toast with that number and
        // leaves the login button visible.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09000000000");
        TopMenuActivity top = launch();
        awaitTask();
        assertEquals("この電話番号は登録されていません: 09000000000", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, top.findViewById(R.id.loginButton).getVisibility());

        // A user with an option is greeted with the option.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("08011112222");
        // A second launch in the same test reads the newly set line number and logs in again.
        top = launch();
        awaitTask();
        assertEquals("店長", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, top.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void loginButtonRetriesAfterAFailure() throws Exception {
        setUpUser();
        int port = server.getPort();
        // The port is kept before stopping so that a new server can take the same address the
        // stored contract ID names.
        server.stop();
        TopMenuActivity top = launch();
        awaitTask();
        assertEquals("送信に失敗しました(I)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, top.findViewById(R.id.loginButton).getVisibility());
        // The scanner field is filled although no scanner was paired and the login failed.
        assertEquals("Socket S740 [ABCDEF]", text(top, R.id.scanner));

        // Assigning the field makes the @After method stop this new server rather than the one
        // already stopped.
        server = new JampanServer(port, new File("stubs/jampan/data.xml"));
        top.findViewById(R.id.loginButton).performClick();
        awaitTask();
        assertEquals("ホール 太郎", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, top.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void contractIdDialogStoresTheIdAndLogsIn() {
        setUpUser();
        // Without a contract ID, launch only shows a toast asking for one and does not log in.
        setContractId(null);
        TopMenuActivity top = launch();
        assertEquals("契約IDを設定して下さい", ShadowToast.getTextOfLatestToast());

        enterContractId(top, serverUrl());
        // The dialog stores the ID in the default preferences before the login it starts has
        // finished.
        assertEquals(serverUrl(), PreferenceManager.getDefaultSharedPreferences(app).getString("contractId", null));
        awaitTask();
        assertEquals("ホール 太郎", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        setUpUser();
        TopMenuActivity top = launch();
        awaitTask();
        shadowOf(top).clickMenuItem(R.id.action_help);
        // getNextStartedActivity takes started intents in order, so each check after a menu click
        // sees that item's own intent.
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://download.example/hallqr2/hallqr2.html", help.getDataString());
        shadowOf(top).clickMenuItem(R.id.action_scanner_setting);
        follow(BarcodeActivity.class);
        shadowOf(top).clickMenuItem(R.id.action_proxy_setting);
        follow(ProxySettingActivity.class);
        shadowOf(top).clickMenuItem(R.id.action_bluetooth_setting);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(top).clickMenuItem(R.id.action_exit);
        assertTrue(top.isFinishing());
    }

    @Test
    public void withoutThePermissionMenuAndButtonsAskForIt() {
        // The agreement is set but the permission is not granted, so launch goes straight to the
        // permission dialog.
        SmapUtil.setAgreement(app, true);
        setContractId(serverUrl());
        TopMenuActivity top = launch();
        AlertDialog onStart = latestAlert();
        assertEquals("このアプリに電話番号の読み取り権限を付与してください。", shadowOf(onStart).getMessage().toString());

        shadowOf(top).clickMenuItem(R.id.action_scanner_setting);
        top.findViewById(R.id.replacementMenuButton).performClick();
        // Neither the menu item nor the button starts an activity; each only raises a new
        // permission dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotSame(onStart, latestAlert());
        clickButton(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(top.isFinishing());
    }
}
