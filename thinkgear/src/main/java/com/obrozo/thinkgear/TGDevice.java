/*
 * Works in two steps: connect() opens the socket on a short-lived thread and posts the outcome,
 * and start(), which the caller runs only after CONNECTED is posted, reads the socket on a second
 * thread and hands each byte to a PacketParser that is given this device. The socket field is
 * shared by these threads, writeBytes and close(). Every state change goes through setState, which
 * turns silent once close() has run, until the next connect().
 */
package com.obrozo.thinkgear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

/**
 * The link to the headset. It opens an RFCOMM socket to the paired headset, feeds every byte it
 * reads to a PacketParser, and posts each state change and decoded value to the handler.
 */
public class TGDevice
{
    /**
     * A data message's what equals the row code it comes from, for example 0x80 = 128 and 0x83 =
     * 131.
     */
    public static final int MSG_STATE_CHANGE = 1;
    public static final int MSG_POOR_SIGNAL = 2;
    public static final int MSG_ATTENTION = 4;
    public static final int MSG_MEDITATION = 5;
    public static final int MSG_RAW_DATA = 128;
    public static final int MSG_EEG_POWER = 131;

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 3;
    // The link could not be opened.
    public static final int STATE_NOT_FOUND = 4;
    // The adapter has no bonded device.
    public static final int STATE_NOT_PAIRED = 5;

    private static final String TAG = "TGDevice";
    // The Serial Port Profile, which the headset serves its stream on.
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Volatile because the worker threads write it and getState() reads it from any thread.
     */
    private volatile int state;
    /**
     * Written by the opener, read by the reader setup and writeBytes, and cleared by close().
     */
    private volatile BluetoothSocket socket;
    /**
     * Read by setState on worker threads, so a close() is seen at once.
     */
    private volatile boolean closed;
    /**
     * Only start() reads it, when it builds the parser; TGDeviceTest shows raw samples posted only
     * when it was true.
     */
    private boolean rawEnabled;
    private Thread reader;

    public TGDevice(final BluetoothAdapter adapter, final Handler handler) {
        this.adapter = adapter;
        this.handler = handler;
        this.state = STATE_IDLE;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Posts connecting at once, then opens the link off the caller's thread and posts connected,
     * not paired or not found.
     */
    public synchronized void connect(final boolean rawEnabled) {
        this.rawEnabled = rawEnabled;
        // Lets posting resume after an earlier close().
        this.closed = false;
        // Posted before the opener starts, so CONNECTING always comes ahead of the outcome.
        this.setState(STATE_CONNECTING);
        final Thread opener = new Thread(this::openLink, "TGDevice connect");
        // A daemon thread, so a connect that hangs never keeps the JVM running.
        opener.setDaemon(true);
        opener.start();
    }

    private void openLink() {
        // A null set and an empty set both mean NOT_PAIRED; otherwise only the first bonded device
        // in iteration order is tried.
        final Set<BluetoothDevice> bonded = this.adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty()) {
            this.setState(STATE_NOT_PAIRED);
            return;
        }
        try {
            final BluetoothSocket link = bonded.iterator().next().createRfcommSocketToServiceRecord(SERIAL_PORT);
            // Stored before the blocking connect(), so close() can close this socket and abort the
            // connect; the failure that follows posts nothing, since closed is then set.
            this.socket = link;
            link.connect();
        }
        catch (final IOException e) {
            Log.w(TAG, "Could not open the link", e);
            this.setState(STATE_NOT_FOUND);
            return;
        }
        this.setState(STATE_CONNECTED);
    }

    /**
     * Starts reading the open link. When the stream ends or fails without close(), disconnected
     * is posted.
     */
    public synchronized void start() {
        // A local copy, so the reader keeps its link even after close() clears the field; the
        // socket is null or unconnected unless CONNECTED was posted first.
        final BluetoothSocket link = this.socket;
        // A new parser for each start, so no partial packet carries over from an earlier link.
        final PacketParser parser = new PacketParser(this, this.handler, this.rawEnabled);
        this.reader = new Thread(() -> this.read(link, parser), "TGDevice reader");
        this.reader.setDaemon(true);
        this.reader.start();
    }

    private void read(final BluetoothSocket link, final PacketParser parser) {
        try {
            final InputStream in = link.getInputStream();
            final byte[] buffer = new byte[512];
            int count;
            // read() blocks until bytes arrive and returns -1 once the other end closes the
            // stream; bytes go to the parser in the order received.
            while ((count = in.read(buffer)) != -1) {
                for (int i = 0; i < count; ++i) {
                    parser.parseByte(buffer[i]);
                }
            }
        }
        catch (final IOException e) {
            // Also reached when close() closes the socket: interrupt() alone does not unblock a
            // socket read, and the setState below then posts nothing.
            Log.d(TAG, "Read ended: " + e);
        }
        this.setState(STATE_DISCONNECTED);
    }

    /**
     * Ends the link and its read thread. Nothing is posted from then on, until the next connect.
     */
    public synchronized void close() {
        // Set first, so a worker thread that finishes after this point posts nothing.
        this.closed = true;
        // Set directly rather than through setState, so close() itself posts no message.
        this.state = STATE_DISCONNECTED;
        if (this.reader != null) {
            this.reader.interrupt();
            this.reader = null;
        }
        final BluetoothSocket link = this.socket;
        // Cleared so that later writeBytes calls do nothing.
        this.socket = null;
        if (link != null) {
            try {
                link.close();
            }
            catch (final IOException e) {
                Log.w(TAG, "Could not close the link", e);
            }
        }
    }

    public void writeBytes(final byte[] bytes) {
        // A local copy, because close() can clear the field between the check and the write.
        final BluetoothSocket link = this.socket;
        if (link == null) {
            return;
        }
        try {
            link.getOutputStream().write(bytes);
        }
        catch (final IOException e) {
            Log.w(TAG, "Could not write to the link", e);
        }
    }

    public void logPacket(final String row) {
        Log.v(TAG, row);
    }

    // Nothing is posted after close(): a link that ends then ended on purpose.
    private void setState(final int newState) {
        // This also silences an opener that finishes after close().
        if (this.closed) {
            return;
        }
        this.state = newState;
        // arg1 carries the new state; the message goes to this device's handler.
        this.handler.obtainMessage(MSG_STATE_CHANGE, newState, 0).sendToTarget();
    }
}
