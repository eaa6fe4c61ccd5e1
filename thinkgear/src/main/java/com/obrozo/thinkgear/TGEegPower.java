/*
 * Mutable holder for the eight powers of one row, posted as the obj of a MSG_EEG_POWER message;
 * TGDeviceTest reads each as three big-endian bytes, so 0x12 0x34 0x56 gives 0x123456.
 */
package com.obrozo.thinkgear;

/**
 * The eight EEG band powers of one code-0x83 row, in the order the headset sends them.
 */
public class TGEegPower
{
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int midGamma;

    public TGEegPower(final int delta, final int theta, final int lowAlpha, final int highAlpha, final int lowBeta, final int highBeta, final int lowGamma, final int midGamma) {
        this.delta = delta;
        this.theta = theta;
        this.lowAlpha = lowAlpha;
        this.highAlpha = highAlpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.lowGamma = lowGamma;
        this.midGamma = midGamma;
    }
}
