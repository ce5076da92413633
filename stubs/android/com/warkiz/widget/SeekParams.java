// Stand-in for IndicatorSeekBar: the state of a seek bar while it is dragged.
package com.warkiz.widget;

public class SeekParams {
    public final IndicatorSeekBar seekBar;
    public final int progress;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
        this.progress = seekBar.getProgress();
    }
}
