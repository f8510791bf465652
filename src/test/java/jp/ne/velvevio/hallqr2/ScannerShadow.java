package jp.ne.velvevio.hallqr2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric's Bluetooth device shadow, also for the insecure RFCOMM socket that the scanner
 * link opens: a new Robolectric socket each time, which the test keeps, feeds the scanner's bytes,
 * has refuse to connect or hold its connect, or none when Bluetooth is broken.
 */
@Implements(BluetoothDevice.class)
public class ScannerShadow extends ShadowBluetoothDevice {
    public static BluetoothSocket socket;
    public static boolean refuse, hold, broken;
    public static int links;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (broken) throw new IOException("Bluetooth is broken");
        links++;
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (refuse) socket.close();
        if (hold) shadowOf(socket).blockConnect();
        return socket;
    }

    /** The scanner sends these bytes, as MS932 like the scanner link reads them. */
    public static void send(String text) {
        try {
            OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            feeder.write(text.getBytes("MS932"));
            feeder.flush();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
