/*
 * Runs ElvaLioAPI end to end in a single test: it pairs a headset, lets BW connect on its own,
 * sends three packets, prints what BW then holds and disconnects. The callbacks fire on the main
 * Looper, so idle() must keep that Looper turning while the link's threads deliver the bytes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvalio.peoplewaveapi.ElvaLioAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.Headset;

/**
 * ElvaLioAPI as an app uses it, with Robolectric as the Android host and the stand-in headset
 * from stubs/ at the other end of the Bluetooth link. It prints what the callbacks see.
 */
@RunWith(RobolectricTestRunner.class)
public class ElvaLioExample
{
    /**
     * Indexed by getStatus() + 2 in connect(), so it names status values -2 (NOTPAIRED) to 2
     * (CONNECTED); a status outside that range would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS = { "NOTPAIRED", "NOTFOUND", "DISCONNECTED", "CONNECTING", "CONNECTED" };

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Headset headset = Headset.pair();
        // The lambda does nothing here; ElvaLioAPITest counts its calls as timer ticks.
        final ElvaLioAPI api = new ElvaLioAPI(() -> { });
        // The first argument 0 leaves auto-send off; with 1, ElvaLioAPITest expects a server flush
        // for every completed reading.
        api.BW.connectAutomatic(0, new ElvaLioAPI.BWCallback() {
            @Override
            public void connect() {
                System.out.println("status: " + STATUS[api.BW.getStatus() + 2]);
            }

            @Override
            public void read() {
                System.out.println("reading: attention " + api.BW.getAttention() + ", meditation "
                        + api.BW.getMeditation() + ", poor signal " + api.BW.getPoor());
            }
        }, activity);
        // Gives the timer time to open the link before the headset starts sending.
        idle(1500);
        // poor signal, attention, meditation, two raw samples, then the eight EEG band powers
        headset.send(0x02, 0, 0x04, 55, 0x05, 70, 0x80, 2, 0x00, 0x64, 0x80, 2, 0xFF, 0x38);
        // One 0x83 row of 24 bytes: eight three-byte big-endian powers, here 4096 halving down to
        // 32.
        headset.send(0x83, 24, 0, 0x10, 0, 0, 0x08, 0, 0, 0x04, 0, 0, 0x02, 0, 0, 0x01, 0, 0, 0, 0x80, 0, 0, 0x40, 0, 0, 0x20);
        // A second full reading (poor signal 26, attention 62, meditation 48), so read() prints
        // twice.
        headset.send(0x02, 26, 0x04, 62, 0x05, 48);
        idle(500);
        // Both counts are of queued entries not yet taken; each getRaw() or getEEGPower() call
        // removes one.
        System.out.println("raw samples: " + api.BW.getNumRaw() + ", EEG power: " + api.BW.getNumEEGPower());
        api.BW.disconnect();
    }

    // Lets the main Looper run, its clock in step with real time, while the link's threads work.
    private static void idle(final long millis) throws InterruptedException {
        // Each turn sleeps 50 ms of real time and then moves the Looper clock by the same 50 ms,
        // so 1500 ms takes 30 turns.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
