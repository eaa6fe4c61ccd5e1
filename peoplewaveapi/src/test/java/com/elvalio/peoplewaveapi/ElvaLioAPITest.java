/*
 * Tests BW's connection, readings and queues through Robolectric, with a Headset paired on the
 * default adapter as the far end of the link. Each test gets a new api and a BWCallback that count
 * ticks, connects and reads, because JUnit builds a new instance per test. connected() pairs and
 * advances the main Looper until the timer has reached CONNECTED. Bytes then travel from
 * headset.send to the link's threads and come back as posts to the main Looper, so every check
 * waits in await().
 */
package com.elvalio.peoplewaveapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Headset;

@RunWith(RobolectricTestRunner.class)
public class ElvaLioAPITest
{
    private int ticks;
    private int connects;
    private int reads;
    /**
     * Counts only through the Server override in autoSendFlushesEachCompletedReading.
     */
    private int flushes;
    private final ElvaLioAPI api = new ElvaLioAPI(() -> ticks++);
    private final ElvaLioAPI.BWCallback callback = new ElvaLioAPI.BWCallback() {
        @Override
        public void read() {
            reads++;
        }

        @Override
        public void connect() {
            connects++;
        }
    };
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void timerTicksEveryFiftyMilliseconds() {
        // Moves the paused Looper clock by a second at once; no real time passes.
        idleFor(1000);
        // The test expects one tick more than 1000 / 50 = 20.
        assertEquals(21, ticks);
    }

    @Test
    public void connectsOnTheTimerOnceAHeadsetIsPaired() throws Exception {
        connected();
        assertTrue(connects >= 2);
    }

    @Test
    public void connectAsksToEnableBluetoothOrFailsWithoutAnAdapter() {
        // The adapter is still off here (no Headset.pair()), so connectAutomatic returns 0 after
        // starting the request to enable Bluetooth.
        assertEquals(0, api.BW.connectAutomatic(0, callback, activity));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // With Bluetooth unsupported, Robolectric's getDefaultAdapter() gives null, and
        // connectAutomatic then returns -1.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1, api.BW.connectAutomatic(0, callback, activity));
    }

    @Test
    public void withoutAPairedHeadsetReportsNotPairedAndKeepsRetrying() {
        // Enabled, but no device is bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        api.BW.connectAutomatic(0, callback, activity);
        idleFor(1000);
        await(() -> api.BW.getStatus() == ElvaLioAPI.BrainWave.STATUS.NOTPAIRED);
        final int before = connects;
        idleFor(1000);
        // Another second of timer must bring at least two more connect callbacks, which shows that
        // connecting is retried while the status stays NOTPAIRED.
        await(() -> connects >= before + 2);
        assertEquals(ElvaLioAPI.BrainWave.STATUS.NOTPAIRED, api.BW.getStatus());
    }

    @Test
    public void groupsValuesIntoReadings() throws Exception {
        final Headset headset = connected();
        // Poor signal 200, attention 60 and meditation 40; the assertion below expects getPoor()
        // to give 125 for the 200 that was sent.
        headset.send(0x02, 200, 0x04, 60, 0x05, 40);
        await(() -> reads == 1);
        assertEquals(List.of(60, 40, 125), List.of(api.BW.getAttention(), api.BW.getMeditation(), api.BW.getPoor()));
        assertEquals(1, api.BW.getNumEEG());
        assertEquals(60, api.BW.getEEG().att);
        // A reading that is still incomplete after 500 ms is published as it is.
        headset.send(0x04, 70);
        // Waits until the half reading is held in eeg_temp, so the 600 ms sleep starts after it
        // was taken in.
        await(() -> api.BW.eeg_temp.att == 70);
        Thread.sleep(600);
        // This value comes after the 500 ms limit, so the reading published is 70 with meditation
        // -1, the value of a field that never arrived.
        headset.send(0x05, 30);
        await(() -> reads == 2);
        final ElvaLioAPI.BrainWave.BWEEG_Basic incomplete = api.BW.getEEG();
        assertEquals(List.of(70, -1), List.of((int)incomplete.att, (int)incomplete.med));
        assertEquals(0, flushes);
    }

    @Test
    public void queuesRawSamplesAndEegPower() throws Exception {
        final Headset headset = connected();
        // Raw samples 0x0102 = 258 and 0xFFFE = -2 as signed 16-bit, then a power row whose eight
        // values are 1 to 8.
        headset.send(0x80, 2, 0x01, 0x02, 0x80, 2, 0xFF, 0xFE,
                0x83, 24, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8);
        await(() -> api.BW.getNumEEGPower() == 1);
        assertEquals(2, api.BW.getNumRaw());
        // getRaw() hands out the newest sample first: -2 was sent after 258, and each call removes
        // the sample it returns.
        assertEquals(List.of(-2, 258), List.of((int)api.BW.getRaw().raw, (int)api.BW.getRaw().raw));
        final ElvaLioAPI.BrainWave.BWEEG_Power power = api.BW.getEEGPower();
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), List.of(power.power0, power.power1, power.power2, power.power3,
                power.power4, power.power5, power.power6, power.power7));
    }

    @Test
    public void fullQueuesDropTheOldestEntry() throws Exception {
        final Headset headset = connected();
        for (int i = 1; i <= 513; ++i) {
            // Splits i into a high and a low byte; 513 samples is one more than the raw queue
            // holds.
            headset.send(0x80, 2, i >> 8, i & 0xFF);
        }
        for (int i = 1; i <= 17; ++i) {
            // Reading i carries attention i and a power row whose first value is i, so the
            // survivors can be told apart.
            headset.send(0x02, 0, 0x04, i, 0x05, 40,
                    0x83, 24, 0, 0, i, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8);
        }
        // The last power row is the final item sent, so when it arrives the earlier rows have been
        // handled too.
        await(() -> api.BW.eegpower.power0 == 17);
        // The caps are 512 raw samples and 16 readings and powers: sample 1 and reading 1 were
        // dropped.
        assertEquals(List.of(512, 16, 16), List.of(api.BW.getNumRaw(), api.BW.getNumEEG(), api.BW.getNumEEGPower()));
        // Newest first again: 513, then 512.
        assertEquals(List.of(513, 512), List.of((int)api.BW.getRaw().raw, (int)api.BW.getRaw().raw));
        assertEquals(List.of(17, 16), List.of((int)api.BW.getEEG().att, (int)api.BW.getEEG().att));
        assertEquals(List.of(17, 16), List.of(api.BW.getEEGPower().power0, api.BW.getEEGPower().power0));
    }

    @Test
    public void disconnectStopsReconnecting() throws Exception {
        connected();
        api.BW.disconnect();
        final int before = connects;
        idleFor(3000);
        assertEquals(ElvaLioAPI.BrainWave.STATUS.DISCONNECTED, api.BW.getStatus());
        assertEquals(before, connects);
    }

    @Test
    public void autoSendFlushesEachCompletedReading() throws Exception {
        // Server is an inner class of ElvaLioAPI, so the subclass is built through api.new.
        api.SV = api.new Server() {
            @Override
            public void flush() {
                flushes++;
            }
        };
        final Headset headset = Headset.pair();
        // Mode 1 turns auto-send on.
        api.BW.connectAutomatic(1, callback, activity);
        idleFor(1000);
        await(() -> api.BW.getStatus() == ElvaLioAPI.BrainWave.STATUS.CONNECTED);
        headset.send(0x02, 0, 0x04, 60, 0x05, 40);
        headset.send(0x02, 0, 0x04, 61, 0x05, 41);
        await(() -> reads == 2);
        assertEquals(2, flushes);
    }

    // Pairs the headset and lets the timer connect to it.
    private Headset connected() throws Exception {
        final Headset headset = Headset.pair();
        api.BW.connectAutomatic(0, callback, activity);
        // Lets the timer fire; await() then gives the opener thread the real time it needs.
        idleFor(1000);
        await(() -> api.BW.getStatus() == ElvaLioAPI.BrainWave.STATUS.CONNECTED);
        return headset;
    }

    private static void idleFor(final long millis) {
        // Runs every task due within the next millis on the paused clock without sleeping, unlike
        // the example's idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Runs what the device's threads posted until done holds.
    private static void await(final BooleanSupplier done) {
        // Ten seconds of real time before the test fails.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            }
            catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs what the other threads have posted by now, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
