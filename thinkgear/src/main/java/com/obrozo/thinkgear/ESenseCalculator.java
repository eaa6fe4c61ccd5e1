/*
 * Keeps one event at a time across calls, with peak as its only state, so samples must come in
 * stream order. Example: 500 and 900 give a peak of 900, 600 keeps the event open, and 50 ends it
 * with strength 900 / 16 = 56.
 */
package com.obrozo.thinkgear;

/**
 * Looks for events in the raw signal: a large deflection that rises away from zero and falls
 * back. Each event is reported once, with a strength, and only while the signal is good.
 */
final class ESenseCalculator
{
    // Poor-signal values above this (0 is best, 200 is off the head) stop detection.
    private static final int MAX_SIGNAL_LEVEL = 50;
    // A sample further than this from zero starts an event, or keeps it going.
    private static final int RISE_THRESHOLD = 400;
    // The event ends, and is reported, once a sample is back within this distance of zero.
    private static final int FALL_THRESHOLD = 100;
    // The strength is the event's peak divided by this, at most 127.
    private static final int STRENGTH_DIVISOR = 16;

    // The largest deflection of the event in progress, 0 while there is none.
    private int peak;

    public ESenseCalculator(final TGDevice tgDevice) {
        this.peak = 0;
    }

    // Returns the strength (1..127) of an event that has just ended, else 0
    final byte processRaw(final int signalLevel, final short raw) {
        // A poor signal also drops an event in progress, so that event is never reported, even if
        // the signal recovers before it falls back.
        if (signalLevel > MAX_SIGNAL_LEVEL) {
            this.peak = 0;
            return 0;
        }
        final int deflection = Math.abs(raw);
        if (deflection > RISE_THRESHOLD) {
            this.peak = Math.max(this.peak, deflection);
            return 0;
        }
        // A sample between 100 and 400 from zero neither extends an event nor ends it.
        if (this.peak == 0 || deflection > FALL_THRESHOLD) {
            return 0;
        }
        // A peak of 2100 gives 131, which is capped to 127; a peak just above 400 gives at least
        // 25, so an ended event always reports a nonzero strength.
        final int strength = Math.min(127, this.peak / STRENGTH_DIVISOR);
        this.peak = 0;
        return (byte)strength;
    }
}
