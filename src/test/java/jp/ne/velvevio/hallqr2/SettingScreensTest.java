/*
 * Tests two settings screens reached from the top screen's menu. The barcode test turns on each of
 * four switches to show its barcode image, then uses the model radio buttons to swap the drawables
 * and to hide the fourth switch for the old model. The proxy test starts a local HTTP proxy that
 * demands Basic credentials and turns on the proxy switch. It then checks that the login and the
 * replacement listing both reach the server through that proxy with the same credentials. forward
 * relays each authenticated request to the server and records its credentials and URI in arrival
 * order.
 */
package jp.ne.velvevio.hallqr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.ne.velvevio.hallqr2.replacment.MenuActivity;
import jp.ne.velvevio.jampanclient.SmapUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends AppTestBase {

    @Test
    public void switchesShowBarcodesAndTheRadioSwapsTheModel() {
        // setUpUser passes the agreement and permission gate, and awaitTask lets the login finish
        // before the menu is used.
        setUpUser();
        TopMenuActivity top = launch();
        awaitTask();
        shadowOf(top).clickMenuItem(R.id.action_scanner_setting);
        BarcodeActivity screen = follow(BarcodeActivity.class);
        // Each pair is a switch id and the barcode it governs; the loop checks that every barcode
        // starts INVISIBLE and shows after one click.
        int[][] pairs = {{R.id.switch1, R.id.barcode1}, {R.id.switch2, R.id.barcode2},
                {R.id.switch3, R.id.barcode3}, {R.id.switch4, R.id.barcode4}};
        for (int[] pair : pairs) {
            View barcode = screen.findViewById(pair[1]);
            assertEquals(View.INVISIBLE, barcode.getVisibility());
            screen.findViewById(pair[0]).performClick();
            assertEquals(View.VISIBLE, barcode.getVisibility());
        }
        // A second click hides the barcode again, so each switch toggles its barcode rather than
        // only revealing it.
        screen.findViewById(R.id.switch1).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.barcode1).getVisibility());

        // Switching to the old model hides the fourth switch and unchecks it, although the loop
        // above had checked it.
        screen.findViewById(R.id.radioOldModel).performClick();
        assertEquals(R.drawable.ic_chs7_factory_reset, imageOf(screen, R.id.barcode1));
        assertEquals(R.drawable.ic_chs7_spp, imageOf(screen, R.id.barcode2));
        assertEquals(R.drawable.ic_chs7_raw_mode, imageOf(screen, R.id.barcode3));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.switch4).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.barcode4).getVisibility());
        assertFalse(((Switch) screen.findViewById(R.id.switch4)).isChecked());

        // Back on the new model the drawables return and the fourth switch is visible again; its
        // barcode's visibility is not asserted here.
        screen.findViewById(R.id.radioNewModel).performClick();
        assertEquals(R.drawable.ic_s740_factory_reset, imageOf(screen, R.id.barcode1));
        assertEquals(R.drawable.ic_s740_spp, imageOf(screen, R.id.barcode2));
        assertEquals(R.drawable.ic_s740_raw_mode, imageOf(screen, R.id.barcode3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switch4).getVisibility());
    }

    /**
     * Compares resource ids rather than bitmaps: the drawable shadow reports which resource the
     * ImageView's current drawable was created from.
     */
    private static int imageOf(BarcodeActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void proxySwitchIsStoredAndBothTasksGoThroughTheNamedProxy() throws Exception {
        // proxy.example is this machine by src/test/resources/hosts; the proxy asks for credentials.
        List<String> seen = new CopyOnWriteArrayList<>();
        // The proxy binds a fixed loopback port, so create throws and the test fails at once if
        // that port is taken.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 3128), 0);
        // Every path goes to forward. The HttpServer runs handlers on its own thread while the
        // test thread reads seen, hence the copy-on-write list.
        proxy.createContext("/", exchange -> forward(exchange, seen));
        proxy.start();
        try {
            setUpUser();
            // Without a contract ID, launch does not log in, so the first proxied request comes
            // only after the proxy switch is on.
            setContractId(null);
            TopMenuActivity top = launch();
            shadowOf(top).clickMenuItem(R.id.action_proxy_setting);
            ProxySettingActivity screen = follow(ProxySettingActivity.class);
            Switch useProxy = screen.findViewById(R.id.switch1);
            assertFalse(useProxy.isChecked());
            // One click stores the setting at once: getUseProxy already reads true while the
            // screen is still open.
            useProxy.performClick();
            assertTrue(SmapUtil.getUseProxy(app));
            screen.finish();
            // A fresh instance shows the switch checked, so the screen reads the stored setting
            // rather than state kept in the finished instance.
            screen = Robolectric.buildActivity(ProxySettingActivity.class).setup().get();
            assertTrue(((Switch) screen.findViewById(R.id.switch1)).isChecked());

            // Entering the contract ID starts the login, which must pass through the proxy to
            // produce the greeting toast.
            enterContractId(top, serverUrl());
            awaitTask();
            assertEquals("ホール 太郎", ShadowToast.getTextOfLatestToast());

            top.findViewById(R.id.replacementMenuButton).performClick();
            MenuActivity menu = follow(MenuActivity.class);
            menu.findViewById(R.id.downloadButton).performClick();
            awaitTask();
            assertEquals("入れ替えを選択してください。", shadowOf(latestAlert()).getTitle().toString());

            // The expected header uses the line number without its plus sign as both user and
            // password; NO_WRAP keeps the Base64 on one line as a header needs.
            String credentials = "Basic " + Base64.encodeToString("15555215554:15555215554".getBytes(), Base64.NO_WRAP);
            // Requests answered with 407 leave no entry, so the list holds exactly the login to
            // jampan/sess, then the listing to jampan/func, both authenticated.
            assertEquals(List.of(credentials + " " + serverUrl() + "jampan/sess",
                    credentials + " " + serverUrl() + "jampan/func"), seen);
        } finally {
            // Stopping in finally frees the port even when an assertion fails, so later tests can
            // bind it again.
            proxy.stop(0);
        }
    }

    /** Answers 407 without credentials; with them, records them and forwards to the server. */
    private static void forward(HttpExchange exchange, List<String> seen) throws IOException {
        String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
        // With no credentials the proxy answers 407 with a Basic challenge and no body; the
        // assertions pass only if the client repeats the request with credentials.
        if (credentials == null) {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
            return;
        }
        seen.add(credentials + " " + exchange.getRequestURI());
        // A proxy receives the absolute URI, so it can be opened directly; NO_PROXY sends it
        // straight to the server instead of back into this proxy.
        HttpURLConnection server = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        server.setRequestMethod(exchange.getRequestMethod());
        // Only these four headers are passed on, so Proxy-Authorization never reaches the server.
        for (String name : new String[]{"Content-Type", "Cookie", "x-app", "x-device-info"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) server.setRequestProperty(name, value);
        }
        server.setDoOutput(true);
        server.getOutputStream().write(exchange.getRequestBody().readAllBytes());
        byte[] body = server.getInputStream().readAllBytes();
        // Relaying the session cookie lets the later function request carry it back in the Cookie
        // header copied above.
        if (server.getHeaderField("Set-Cookie") != null) {
            exchange.getResponseHeaders().add("Set-Cookie", server.getHeaderField("Set-Cookie"));
        }
        // The server's status code and exact body length go back to the client unchanged.
        exchange.sendResponseHeaders(server.getResponseCode(), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
