/*
 * Emits one entry of a fixed byte table for every 30 seconds' worth of samples, cycling through
 * the table. PacketParser calls nextSignal once per raw sample after the sample rate is known and
 * posts the non-negative results.
 */
package com.obrozo.thinkgear;

final class SignalScheduler
{
    private final byte[] table;
    private short counter;
    private short position;
    private int rate;
    private final int period;
    
    public SignalScheduler(final TGDevice tgDevice, final int rate) {
        this.table = new byte[] { 4, 4, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        this.counter = 0;
        this.position = -1;
        this.rate = rate;
        // At 256 samples per second the period is 7680 calls, and at 512 it is 15360; both fit in
        // the short counter.
        this.period = this.rate * 30;
    }
    
    // Returns the next table entry once every period samples, else -1
    public final byte nextSignal() {
        ++this.counter;
        if (this.counter == this.period) {
            ++this.position;
            this.counter = 0;
            if (this.position < 115) {
                return this.table[this.position];
            }
            // After entry 114, the position wraps back to 0.
            return this.table[this.position = 0];
        }
        else {
            return -1;
        }
    }
}
