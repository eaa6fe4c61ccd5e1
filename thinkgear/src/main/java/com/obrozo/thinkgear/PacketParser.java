/*
 * Decodes a framed byte stream one byte at a time and turns each checked packet into handler
 * messages. parseByte runs a five-state machine: it finds two adjacent 0xAA sync bytes, reads a
 * length, buffers and sums that many payload bytes, then compares the checksum. Only a matching
 * packet reaches dispatchPayload, which walks the payload as code/length/value rows and posts a
 * message for each recognised row. Raw-sample rows also feed a sample-rate counter and an
 * ESenseCalculator, and once a rate is known they also feed a SignalScheduler, whose results are
 * posted alongside the raw value. Bytes must be fed in stream order, because the frame state
 * persists in fields between calls.
 */
package com.obrozo.thinkgear;

import android.os.Handler;
import android.util.Log;

final class PacketParser
{
    /**
     * Current step of parseByte's state machine, from 1 to 5; 1 means the parser is hunting for
     * the first sync byte.
     */
    private int state;
    private int payloadLength;
    private byte[] payload;
    private int payloadIndex;
    /**
     * Running sum of the payload bytes as unsigned values; only its low 8 bits matter in the
     * checksum compare.
     */
    private int checksumSum;
    private int receivedChecksum;
    private TGDevice device;
    private boolean collecting;
    private boolean paused;
    private boolean trimSent;
    private boolean eSenseEnabled;
    private boolean waveEnabled;
    /**
     * Raw samples counted since the last poor-signal row while collecting is true; each such row
     * reports this count and resets it.
     */
    private int sampleCount;
    private boolean rawEnabled;
    private int[] buffer;
    private ESenseCalculator eSenseCalc;
    private SampleRateCounter rateCounter;
    private SignalScheduler waveScheduler;
    /**
     * Last poor-signal value, 255 until the first such row arrives; it is passed to the eSense
     * calculator with every raw sample.
     */
    private int signalLevel;
    private Handler handler;
    /**
     * Stays 0 until the rate counter settles on 256 or 512; the wave scheduler is created only
     * after that.
     */
    private int sampleRate;
    
    /**
     * waveScheduler is left null here and is created later from the measured sample rate.
     */
    public PacketParser(final TGDevice device, final Handler handler, final boolean rawEnabled) {
        // parseByte rejects payload lengths of 170 or more, so 256 bytes always holds a full
        // payload.
        this.payload = new byte[256];
        this.buffer = new int[512];
        this.signalLevel = 255;
        this.device = device;
        this.collecting = true;
        this.paused = false;
        this.trimSent = false;
        this.eSenseEnabled = true;
        this.waveEnabled = true;
        this.sampleCount = 0;
        this.sampleRate = 0;
        this.handler = handler;
        this.rawEnabled = rawEnabled;
        this.state = 1;
        this.eSenseCalc = new ESenseCalculator(device);
        this.rateCounter = new SampleRateCounter(device);
    }
    
    // States: 1/2 wait for the two 0xAA sync bytes, 3 length, 4 payload, 5 checksum
    public final int parseByte(final byte b) {
        // Returns 1 after a packet with a correct checksum and -2 after a bad one. Otherwise it
        // returns the state reached after this byte, so a 1 can also mean the parser is still
        // hunting for sync.
        switch (this.state) {
            case 1: {
                if ((b & 0xFF) == 0xAA) {
                    this.state = 2;
                    break;
                }
                break;
            }
            case 2: {
                if ((b & 0xFF) == 0xAA) {
                    this.state = 3;
                    break;
                }
                // A non-sync byte after the first 0xAA drops back to hunting, so the two sync
                // bytes must be adjacent.
                this.state = 1;
                break;
            }
            case 3: {
                this.payloadLength = (b & 0xFF);
                this.payloadIndex = 0;
                this.checksumSum = 0;
                // A length of 170 (the sync value) or more aborts the frame and restarts sync
                // hunting.
                if (this.payloadLength >= 170) {
                    this.state = 1;
                    break;
                }
                this.state = 4;
                break;
            }
            case 4: {
                this.payload[this.payloadIndex++] = b;
                this.checksumSum += (b & 0xFF);
                if (this.payloadIndex >= this.payloadLength) {
                    this.state = 5;
                    break;
                }
                break;
            }
            case 5: {
                this.receivedChecksum = (b & 0xFF);
                // State is reset before the compare, so both the failure and the success path
                // resume sync hunting.
                this.state = 1;
                // The checksum is the inverted low byte of the payload sum; e.g. payload 02 20
                // sums to 0x22, so the expected checksum is 0xDD.
                if (this.receivedChecksum != (~this.checksumSum & 0xFF)) {
                    Log.d("TGDevice", "Checksum failed. Recieved: " + this.receivedChecksum + ". Calculated: " + (~this.checksumSum & 0xFF));
                    return -2;
                }
                // Without a handler, a valid packet is checked but its rows are not decoded.
                if (this.handler != null) {
                    this.dispatchPayload();
                }
                return 1;
            }
        }
        return this.state;
    }
    
    /**
     * Each row is optional 0x55 prefix bytes, a code byte, a length byte for codes above 0x7F
     * (otherwise an implied length of 1), then the value bytes. i always points at the next unread
     * byte, and any row that would run past payloadLength ends the walk.
     */
    private void dispatchPayload() {
        int i = 0;
        while (true) {
            if (i >= this.payloadLength) {
                // Reaching the end of the payload finishes the packet and leaves the parser
                // hunting for the next sync pair.
                this.state = 1;
                return;
            }
            // skip 0x55 bytes before the code
            while (i < this.payloadLength && this.payload[i] == 0x55) {
                ++i;
            }
            if (i >= this.payloadLength) {
                this.state = 1;
                return;
            }
            final int code = (this.payload[i++] & 0xFF);
            int length = 1;
            // codes above 0x7F carry their own length byte
            if (code > 127) {
                // A long code in the last payload byte, with no room for its length byte, ends the
                // walk.
                if (i >= this.payloadLength) {
                    this.state = 1;
                    return;
                }
                length = (this.payload[i++] & 0xFF);
            }
            // Code 1 is exempt because it consumes no value bytes. Every other row must fit in the
            // payload; e.g. code 0x80 with length 2 at i = 9 needs a payloadLength of at least 11.
            if (code != 1 && i + length > this.payloadLength) {
                this.state = 1;
                return;
            }
            switch (code) {
                case 128: {
                    // The value is big-endian, and the shift sign-extends the high byte, so bytes
                    // FF F0 give -256 + 240 = -16.
                    int raw = (this.payload[i] << 8) + (this.payload[i + 1] & 0xFF);
                    if (raw > 32768) {
                        raw -= 65536;
                    }
                    // The rate counter is polled once per raw sample until it returns a rate; only
                    // then is the wave scheduler built with 256 or 512.
                    if (this.sampleRate == 0) {
                        this.sampleRate = this.rateCounter.countSample();
                        if (this.sampleRate != 0) {
                            this.waveScheduler = new SignalScheduler(this.device, this.sampleRate);
                        }
                    }
                    if (this.eSenseEnabled) {
                        // Each sample is paired with the latest poor-signal level; positive
                        // results are posted as message 22.
                        final byte detected = this.eSenseCalc.processRaw(this.signalLevel, (short)raw);
                        if (detected > 0) {
                            this.handler.obtainMessage(22, detected, 0).sendToTarget();
                        }
                    }
                    // The null check is needed because no scheduler exists until the sample rate
                    // is known; a negative result means nothing is due for this sample.
                    if (this.waveEnabled && this.waveScheduler != null) {
                        final byte nextSignal = this.waveScheduler.nextSignal();
                        if (nextSignal >= 0) {
                            this.handler.obtainMessage(178, nextSignal, 0).sendToTarget();
                        }
                    }
                    if (this.rawEnabled) {
                        this.handler.obtainMessage(TGDevice.MSG_RAW_DATA, raw, 0).sendToTarget();
                        this.device.logPacket("80 02 " + String.format("%02X", (this.payload[i] & 0xFF)) + " " + String.format("%02X", (this.payload[i + 1] & 0xFF)) + " Raw: " + raw);
                    }
                    // Counted here and reported by the next poor-signal row.
                    if (this.collecting) {
                        ++this.sampleCount;
                    }
                    i += length;
                    continue;
                }
                case 2: {
                    // Each poor-signal row closes a counting window: the raw samples seen since
                    // the previous one are posted as message 19, and the count restarts.
                    if (this.collecting) {
                        this.handler.obtainMessage(19, this.sampleCount, 0).sendToTarget();
                        this.sampleCount = 0;
                    }
                    // The assignment inside the call updates signalLevel, which later raw samples
                    // pass to the eSense calculator.
                    this.handler.obtainMessage(TGDevice.MSG_POOR_SIGNAL, this.signalLevel = (this.payload[i] & 0xFF), 0).sendToTarget();
                    this.device.logPacket("02 01 " + String.format("%02X", (this.payload[i] & 0xFF)) + " PoorSignal: " + this.signalLevel);
                    i += length;
                    continue;
                }
                case 3: {
                    // Codes 3, 4 and 5 each post their single unsigned byte, using their own code
                    // as the message what.
                    this.handler.obtainMessage(code, this.payload[i] & 0xFF, 0).sendToTarget();
                    this.device.logPacket("03 01 " + String.format("%02X", (this.payload[i] & 0xFF)) + " Heart rate: " + (this.payload[i] & 0xFF));
                    i += length;
                    continue;
                }
                case 4: {
                    this.handler.obtainMessage(code, this.payload[i] & 0xFF, 0).sendToTarget();
                    this.device.logPacket("04 01 " + String.format("%02X", (this.payload[i] & 0xFF)) + " Attention: " + (this.payload[i] & 0xFF));
                    i += length;
                    continue;
                }
                case 5: {
                    this.handler.obtainMessage(code, this.payload[i] & 0xFF, 0).sendToTarget();
                    this.device.logPacket("05 01 " + String.format("%02X", (this.payload[i] & 0xFF)) + " Meditation: " + (this.payload[i] & 0xFF));
                    i += length;
                    continue;
                }
                case 131: {
                    // Any other length is skipped unread; 24 bytes are read as eight 3-byte
                    // big-endian unsigned values.
                    if (length == 24) {
                        final int band1 = toInt24(this.payload[i], this.payload[i + 1], this.payload[i + 2]);
                        final int band2 = toInt24(this.payload[i + 3], this.payload[i + 4], this.payload[i + 5]);
                        final int band3 = toInt24(this.payload[i + 6], this.payload[i + 7], this.payload[i + 8]);
                        final int band4 = toInt24(this.payload[i + 9], this.payload[i + 10], this.payload[i + 11]);
                        final int band5 = toInt24(this.payload[i + 12], this.payload[i + 13], this.payload[i + 14]);
                        final int band6 = toInt24(this.payload[i + 15], this.payload[i + 16], this.payload[i + 17]);
                        final int band7 = toInt24(this.payload[i + 18], this.payload[i + 19], this.payload[i + 20]);
                        final int band8 = toInt24(this.payload[i + 21], this.payload[i + 22], this.payload[i + 23]);
                        final TGEegPower egPower = new TGEegPower(band1, band2, band3, band4, band5, band6, band7, band8);
                        this.handler.obtainMessage(TGDevice.MSG_EEG_POWER, egPower).sendToTarget();
                        this.device.logPacket("83 18 " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X", this.payload[i], this.payload[i + 1], this.payload[i + 2], this.payload[i + 3], this.payload[i + 4], this.payload[i + 5], this.payload[i + 6], this.payload[i + 7], this.payload[i + 8], this.payload[i + 9], this.payload[i + 10], this.payload[i + 11], this.payload[i + 12], this.payload[i + 13], this.payload[i + 14], this.payload[i + 15], this.payload[i + 16], this.payload[i + 17], this.payload[i + 18], this.payload[i + 19], this.payload[i + 20], this.payload[i + 21], this.payload[i + 22], this.payload[i + 23]));
                    }
                    i += length;
                    continue;
                }
                case 1: {
                    // No value bytes are consumed, so the byte after the code is read as the start
                    // of the next row.
                    this.handler.obtainMessage(20).sendToTarget();
                    continue;
                }
                // Recognised but ignored; their bytes are skipped by length.
                case 132:
                case 133: {
                    i += length;
                    continue;
                }
                case 144: {
                    final TGRawMulti tgRawMulti = new TGRawMulti();
                    // Channels sit 3 bytes apart, and only the first two bytes of each group are
                    // read. A channel is filled only when length reaches past its start, e.g.
                    // length 6 fills ch1 and ch2, and length 7 also fills ch3.
                    tgRawMulti.ch1 = (short)((this.payload[i] << 8) + (this.payload[i + 1] & 0xFF));
                    if (length > 3) {
                        tgRawMulti.ch2 = (short)((this.payload[i + 3] << 8) + (this.payload[i + 4] & 0xFF));
                        if (length > 6) {
                            tgRawMulti.ch3 = (short)((this.payload[i + 6] << 8) + (this.payload[i + 7] & 0xFF));
                            if (length > 9) {
                                tgRawMulti.ch4 = (short)((this.payload[i + 9] << 8) + (this.payload[i + 10] & 0xFF));
                                if (length > 12) {
                                    tgRawMulti.ch5 = (short)((this.payload[i + 12] << 8) + (this.payload[i + 13] & 0xFF));
                                    if (length > 15) {
                                        tgRawMulti.ch6 = (short)((this.payload[i + 15] << 8) + (this.payload[i + 16] & 0xFF));
                                        if (length > 18) {
                                            tgRawMulti.ch7 = (short)((this.payload[i + 18] << 8) + (this.payload[i + 19] & 0xFF));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    this.handler.obtainMessage(145, tgRawMulti).sendToTarget();
                    i += length;
                    continue;
                }
                case 177: {
                    final TGRawMulti tgRawMulti = new TGRawMulti();
                    // Reads a 1-byte timestamp followed by eight packed 2-byte big-endian
                    // channels, 17 bytes starting at i.
                    tgRawMulti.timeStamp1 = (short)(this.payload[i] & 0xFF);
                    tgRawMulti.ch1 = (short)((this.payload[i + 1] << 8) + (this.payload[i + 2] & 0xFF));
                    tgRawMulti.ch2 = (short)((this.payload[i + 3] << 8) + (this.payload[i + 4] & 0xFF));
                    tgRawMulti.ch3 = (short)((this.payload[i + 5] << 8) + (this.payload[i + 6] & 0xFF));
                    tgRawMulti.ch4 = (short)((this.payload[i + 7] << 8) + (this.payload[i + 8] & 0xFF));
                    tgRawMulti.ch5 = (short)((this.payload[i + 9] << 8) + (this.payload[i + 10] & 0xFF));
                    tgRawMulti.ch6 = (short)((this.payload[i + 11] << 8) + (this.payload[i + 12] & 0xFF));
                    tgRawMulti.ch7 = (short)((this.payload[i + 13] << 8) + (this.payload[i + 14] & 0xFF));
                    tgRawMulti.ch8 = (short)((this.payload[i + 15] << 8) + (this.payload[i + 16] & 0xFF));
                    this.handler.obtainMessage(177, tgRawMulti).sendToTarget();
                    i += length;
                    continue;
                }
                case 8: {
                    // The frame below is written to the device only once per parser, with this
                    // row's value byte in its last position.
                    if (!this.trimSent) {
                        final byte[] trimCommand = new byte[8];
                        trimCommand[0] = (byte)0xAA;
                        trimCommand[1] = (byte)0xAA;
                        trimCommand[2] = 4;
                        trimCommand[3] = 3;
                        trimCommand[4] = 64;
                        trimCommand[5] = (byte)0xF9;
                        trimCommand[7] = this.payload[i];
                        this.device.writeBytes(trimCommand);
                        Log.v("TGDevice", "Sent trim byte: " + this.payload[i]);
                        this.trimSent = true;
                    }
                    // Every code-8 row turns eSense processing off, and no code in this class sets
                    // it true again after construction.
                    this.eSenseEnabled = false;
                    i += length;
                    continue;
                }
                default: {
                    // Unknown codes are logged and skipped by their length, so later rows in the
                    // same payload still decode.
                    Log.v("TGParser", "Unknown code: " + code);
                    i += length;
                    continue;
                }
            }
        }
    }
    
    /**
     * Combines three unsigned bytes, most significant first, into a 24-bit value.
     */
    private static int toInt24(final byte high, final byte middle, final byte low) {
        // Masking stops sign extension of bytes above 0x7F; e.g. 01 02 03 gives 65536 + 512 + 3 =
        // 66051.
        return ((high & 0xFF) << 16) + ((middle & 0xFF) << 8) + (low & 0xFF);
    }
}
