package com.obrozo.thinkgear;

/**
 * Estimates the raw sample rate from the samples counted since construction.
 */
final class SampleRateCounter
{
    int rate;
    int count;
    long startTime;
    
    public SampleRateCounter(final TGDevice tgDevice) {
        this.count = 0;
        this.rate = 0;
        this.startTime = System.currentTimeMillis();
    }

    // Counts one sample; after two seconds returns 256 or 512 if the measured rate is near one of them, else 0
    final int countSample() {
        ++this.count;
        if (System.currentTimeMillis() - this.startTime >= 2000L) {
            // The elapsed time is truncated to whole seconds. For example, 1024 samples in 2000 ms
            // gives 512.
            this.rate = (int)(this.count / ((System.currentTimeMillis() - this.startTime) / 1000L));
            if (this.rate > 156 && this.rate < 356) {
                this.rate = 256;
            }
            else {
                // A rate outside both bands returns 0 without resetting. Later calls then average
                // over the longer total time.
                if (this.rate <= 412 || this.rate >= 612) {
                    return 0;
                }
                this.rate = 512;
            }
            return this.rate;
        }
        return 0;
    }
}
