package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the EEG headset, a device that is not rebuilt here. It pairs one headset with
 * Robolectric's default Bluetooth adapter and sits at the far end of the RFCOMM socket that
 * TGDevice opens: it sends packets framed from the payload bytes it is given, and reads back what
 * TGDevice wrote.
 */
public final class Headset
{
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSocket link;
    private final ShadowBluetoothSocket socket;

    private Headset(final BluetoothSocket link) {
        this.link = link;
        this.socket = shadowOf(link);
    }

    /** Turns the default adapter on and bonds a headset to it. */
    public static Headset pair() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice("00:13:EF:00:00:01");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands every caller the same socket, so this is the one TGDevice connects.
        return new Headset(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
    }

    /** 0xAA 0xAA, the payload length, the payload, and the inverted low byte of the payload sum. */
    public static byte[] frame(final int... payload) {
        final byte[] packet = new byte[payload.length + 4];
        packet[0] = (byte)0xAA;
        packet[1] = (byte)0xAA;
        packet[2] = (byte)payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; ++i) {
            packet[i + 3] = (byte)payload[i];
            sum += payload[i] & 0xFF;
        }
        packet[packet.length - 1] = (byte)~sum;
        return packet;
    }

    /** Sends one packet with the given payload. */
    public void send(final int... payload) throws IOException {
        this.write(frame(payload));
    }

    /** Sends bytes as they are. */
    public void write(final byte[] bytes) throws IOException {
        this.socket.getInputStreamFeeder().write(bytes);
        this.socket.getInputStreamFeeder().flush();
    }

    /** The bytes TGDevice has written since the last call. */
    public byte[] received() throws IOException {
        final PipedInputStream sink = this.socket.getOutputStreamSink();
        return sink.readNBytes(sink.available());
    }

    /** Ends the stream from the headset's side, as a headset that is switched off. */
    public void hangUp() throws IOException {
        this.socket.getInputStreamFeeder().close();
    }

    /** Makes every later connect fail, as a headset that is out of reach. */
    public void refuse() throws IOException {
        // Robolectric throws the connect exception only from a closed socket.
        this.socket.setConnectException(new IOException("The headset does not answer"));
        this.link.close();
    }
}
