package jp.ne.velvevio.hallqr2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.net.CookieHandler;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jampan.JampanServer;
import jp.ne.velvevio.hallqr2.replacment.MenuActivity;
import jp.ne.velvevio.hallqr2.service.CodeReaderService;
import jp.ne.velvevio.jampanclient.SmapUtil;

/**
 * The host's part for the tests: the server replacement on a free port, the phone identity in
 * Robolectric's telephony shadow, and helpers that click, wait for tasks and follow screens.
 */
public abstract class AppTestBase {
    protected Application app;
    protected JampanServer server;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScannerShadow.socket = null;
        ScannerShadow.refuse = ScannerShadow.hold = ScannerShadow.broken = false;
        ScannerShadow.links = 0;
        CookieHandler.setDefault(null);
        server = new JampanServer(0, new File("stubs/jampan/data.xml"));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("353000000000001");
        shadowOf(telephony).setSubscriberId("440100000000001");
        shadowOf(telephony).setLine1Number("+15555215554");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String serverUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    protected void setContractId(String contractId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("contractId", contractId).commit();
    }

    /** The user has agreed and granted READ_PHONE_STATE, and the contract ID names the server. */
    protected void setUpUser() {
        SmapUtil.setAgreement(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setContractId(serverUrl());
    }

    /** Robolectric's Bluetooth shadows as the paired scanner: enabled adapter, one bonded device. */
    protected BluetoothDevice pairScanner(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.PERIPHERAL)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * The host's part of bindService: Robolectric hands activities the real CodeReaderService's
     * binder.
     */
    protected CodeReaderService registerScannerService() {
        CodeReaderService service = Robolectric.setupService(CodeReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CodeReaderService.class), service.onBind(null));
        return service;
    }

    /** Types a contract ID into the top screen's 契約ID dialog (menu action_settings) and confirms. */
    protected static void enterContractId(TopMenuActivity top, String contractId) {
        shadowOf(top).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = latestAlert();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(contractId);
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Starts the app as the launcher does. */
    protected TopMenuActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(TopMenuActivity.class, intent).setup().get();
    }

    /** Starts the screen that the last startActivity asked for, with its intent. */
    protected <T extends Activity> T follow(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Logs in from the top screen and opens the screen behind the given button. */
    protected <T extends Activity> T openFromTop(int buttonId, Class<T> screen) {
        setUpUser();
        TopMenuActivity top = launch();
        awaitTask();
        top.findViewById(buttonId).performClick();
        return follow(screen);
    }

    /** Logs in, opens the replacement screen and downloads the replacement listed at item. */
    protected MenuActivity download(int item) {
        MenuActivity menu = openFromTop(R.id.replacementMenuButton, MenuActivity.class);
        pick(menu, item);
        return menu;
    }

    /** Asks the server for its replacements and picks the one listed at item. */
    protected static void pick(MenuActivity menu, int item) {
        menu.findViewById(R.id.downloadButton).performClick();
        awaitTask();
        shadowOf(latestAlert()).clickOnItem(item);
        awaitTask();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The Switch that a menu item shows in the action bar. */
    protected static Switch actionBarSwitch(Activity screen) {
        return find(screen.findViewById(android.support.v7.appcompat.R.id.action_bar), Switch.class);
    }

    /** The first view of the given type under root. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the running task has dismissed its progress dialog and handed on its result. */
    protected static void awaitTask() {
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
