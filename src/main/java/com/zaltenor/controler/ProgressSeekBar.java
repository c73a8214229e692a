package com.zaltenor.controler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The play screen's progress bar, set by MainActivity from the device's current time.
 */
public class ProgressSeekBar extends SeekBar {
	public ProgressSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
