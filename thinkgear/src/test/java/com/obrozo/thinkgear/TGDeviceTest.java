/*
 * Drives TGDevice against a Headset paired on Robolectric's default adapter and checks the
 * messages it posts. whats() and args() read back the what codes and arg1 values of the copies in
 * posted, in posting order. started() connects, waits for CONNECTED, starts the reader and clears
 * posted, so data tests see only what their own packets cause. The device works on its own
 * threads, so every check goes through await(), which idles the main Looper until its condition
 * holds.
 */
package com.obrozo.thinkgear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.Headset;

@RunWith(RobolectricTestRunner.class)
public class TGDeviceTest
{
    // Keeps a copy of every message the device posts to the main Looper.
    private final List<Message> posted = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            // A copy, because the Looper recycles the original Message after handleMessage
            // returns.
            posted.add(Message.obtain(msg));
        }
    };
    private final TGDevice device = new TGDevice(BluetoothAdapter.getDefaultAdapter(), handler);

    @Test
    public void connectPostsConnectingThenConnected() throws Exception {
        Headset.pair();
        device.connect(true);
        awaitState(TGDevice.STATE_CONNECTED);
        // 1 is CONNECTING and 2 is CONNECTED.
        assertEquals(List.of(1, 2), args(TGDevice.MSG_STATE_CHANGE));
    }

    @Test
    public void connectReportsNotPairedThenRefusedLink() throws Exception {
        device.connect(true);
        // Nothing is bonded yet, so 5, NOT_PAIRED.
        awaitState(5);
        Headset.pair().refuse();
        device.connect(true);
        // refuse() makes the connect throw, so 4, NOT_FOUND, follows a second CONNECTING.
        awaitState(4);
        assertEquals(List.of(1, 5, 1, 4), args(TGDevice.MSG_STATE_CHANGE));
    }

    @Test
    public void decodesEveryRowOfAPacket() throws Exception {
        final Headset headset = started(true);
        headset.send(0x80, 2, 0xFF, 0xFE, 0x02, 26, 0x03, 70, 0x06, 0x05, 0x04, 60, 0x05, 40,
                0x83, 24, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0x80, 0, 0, 5, 0, 0, 6, 0, 0, 7, 0x12, 0x34, 0x56,
                0x01, 0x90, 6, 0x01, 0x80, 0, 0xFF, 0xFE, 0,
                0xB1, 17, 9, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0x01, 0x80);
        // 177 comes from the last row, so once it is posted every earlier row has been handled.
        await(() -> !args(177).isEmpty());
        // The messages follow the order of the rows in the packet.
        assertEquals(List.of(128, 19, 2, 3, 4, 5, 131, 20, 145, 177), whats());
        assertEquals(List.of(-2), args(128));
        assertEquals(List.of(1), args(19));
        assertEquals(List.of(26), args(2));
        assertEquals(List.of(70, 60, 40), List.of(args(3).get(0), args(4).get(0), args(5).get(0)));
        final TGEegPower power = (TGEegPower)first(131).obj;
        // Three-byte big-endian values: 0,0,1 gives 1, 0,1,0 gives 256, 1,0,0 gives 65536, and
        // 0,0,0x80 gives 128, which shows that the bytes are read unsigned.
        assertArrayEquals(new int[] { 1, 256, 65536, 128, 5, 6, 7, 0x123456 }, new int[] { power.delta, power.theta,
                power.lowAlpha, power.highAlpha, power.lowBeta, power.highBeta, power.lowGamma, power.midGamma });
        final TGRawMulti multi = (TGRawMulti)first(145).obj;
        assertEquals(List.of(384, -2, 0), List.of((int)multi.ch1, (int)multi.ch2, (int)multi.ch3));
        final TGRawMulti multi8 = (TGRawMulti)first(177).obj;
        assertEquals(List.of(9, 1, 7, 384), List.of((int)multi8.timeStamp1, (int)multi8.ch1, (int)multi8.ch7, (int)multi8.ch8));
        assertTrue(ShadowLog.getLogsForTag("TGDevice").stream().anyMatch(log -> log.msg.equals("04 01 3C Attention: 60")));
    }

    @Test
    public void packetWithBadChecksumPostsNothing() throws Exception {
        final Headset headset = started(true);
        final byte[] bad = Headset.frame(0x04, 60);
        // Flips only the lowest checksum bit, so the payload itself is intact.
        bad[bad.length - 1] ^= 1;
        headset.write(bad);
        // A good packet right after shows that parsing goes on; only its message, 5, is posted.
        headset.send(0x05, 40);
        await(() -> !args(5).isEmpty());
        assertEquals(List.of(5), whats());
    }

    @Test
    public void detectsEventsOnlyWhileTheSignalIsGood() throws Exception {
        final Headset headset = started(false);
        // 255 until the first poor-signal row: nothing is detected yet.
        headset.send(raw(0, 900, 50));
        // Level 0 turns detection on.
        headset.send(0x02, 0);
        // Event from 500 up to 900, still open at 600, ended by 50: strength 900 / 16 = 56.
        headset.send(raw(0, 500, 900, 600, 50));
        // 200 turns detection off again, so the next event is ignored.
        headset.send(0x02, 200);
        headset.send(raw(0, 900, 50));
        // Rows are handled in order, so the attention message marks the point where all earlier
        // rows are done.
        headset.send(0x04, 1);
        await(() -> !args(4).isEmpty());
        // Exactly one event, posted as what 22 with its strength in arg1.
        assertEquals(List.of(900 / 16), args(22));
    }

    @Test
    public void trimRowWritesItsCommandOnceAndStopsDetection() throws Exception {
        final Headset headset = started(false);
        // Poor signal 0 would allow detection, yet after this row the 900 event below must not be
        // reported.
        headset.send(0x02, 0, 0x08, 0x2A);
        // A second trim row; the headset must still receive only the bytes of the first, which end
        // in 0x2A.
        headset.send(0x08, 0x2B);
        headset.send(raw(0, 900, 50));
        headset.send(0x04, 1);
        await(() -> !args(4).isEmpty());
        assertTrue(args(22).isEmpty());
        // received() drains everything TGDevice has written since the link opened.
        assertArrayEquals(new byte[] { (byte)0xAA, (byte)0xAA, 4, 3, 64, (byte)0xF9, 0, 0x2A }, headset.received());
    }

    @Test
    public void postsWaveSignalEveryThirtySecondsOfSamplesOnceTheRateIsKnown() throws Exception {
        final Headset headset = started(false);
        // Forty raw rows, all with value 0, in one packet.
        final int[] forty = raw(new int[40]);
        for (int i = 0; i < 10; ++i) {
            headset.send(forty);
        }
        // The rate is measured on the first sample after two seconds: 401 samples in 2 s is 256 Hz.
        Thread.sleep(2100);
        // 30 * 256 / 40 = 192 packets, which is 7680 samples, 30 seconds at 256 Hz.
        for (int i = 0; i < 30 * 256 / 40; ++i) {
            headset.send(forty);
        }
        headset.send(0x04, 1);
        await(() -> !args(4).isEmpty());
        // A single message 178, with arg1 4.
        assertEquals(List.of(4), args(178));
        assertTrue("raw samples are posted only when connect was given true", args(128).isEmpty());
    }

    @Test
    public void lostLinkPostsDisconnected() throws Exception {
        // Closing the feeder ends the stream, so read() returns -1 and DISCONNECTED is posted.
        started(true).hangUp();
        awaitState(TGDevice.STATE_DISCONNECTED);
    }

    @Test
    public void closeEndsTheLinkQuietly() throws Exception {
        final Headset headset = started(true);
        device.close();
        // close() sets the state at once, without going through the Looper.
        assertEquals(TGDevice.STATE_DISCONNECTED, device.getState());
        // Gives the reader thread time to end after its socket is closed.
        Thread.sleep(200);
        // Java's piped streams throw on write once the thread that read the pipe has died.
        assertThrows("the read thread has ended", IOException.class, () -> headset.send(0x04, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Not even DISCONNECTED is posted.
        assertTrue(posted.isEmpty());
    }

    // Pairs the headset, connects and starts reading.
    private Headset started(final boolean rawEnabled) throws Exception {
        final Headset headset = Headset.pair();
        device.connect(rawEnabled);
        awaitState(TGDevice.STATE_CONNECTED);
        device.start();
        // Drops CONNECTING and CONNECTED, so data tests match only their own messages.
        posted.clear();
        return headset;
    }

    // Raw-sample rows, one per value.
    private static int[] raw(final int... values) {
        final int[] rows = new int[values.length * 4];
        for (int i = 0; i < values.length; ++i) {
            rows[i * 4] = 0x80;
            rows[i * 4 + 1] = 2;
            // >> binds tighter than &, so this is the high byte: 900 gives 0x03 and then 0x84.
            rows[i * 4 + 2] = values[i] >> 8 & 0xFF;
            rows[i * 4 + 3] = values[i] & 0xFF;
        }
        return rows;
    }

    private void awaitState(final int state) {
        await(() -> args(TGDevice.MSG_STATE_CHANGE).contains(state));
        // After the message is seen, getState() must agree with it.
        assertEquals(state, device.getState());
    }

    private static void await(final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idles before the first check, so whatever is already posted is taken into account.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            }
            catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private List<Integer> whats() {
        final List<Integer> whats = new ArrayList<>();
        posted.forEach(msg -> whats.add(msg.what));
        return whats;
    }

    private List<Integer> args(final int what) {
        final List<Integer> args = new ArrayList<>();
        posted.stream().filter(msg -> msg.what == what).forEach(msg -> args.add(msg.arg1));
        return args;
    }

    private Message first(final int what) {
        // If no message has this what, orElseThrow throws NoSuchElementException and the test
        // fails.
        return posted.stream().filter(msg -> msg.what == what).findFirst().orElseThrow();
    }
}
