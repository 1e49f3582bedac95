/*
 * Lets a ViewFlipper detach without crashing when the platform's receiver unregistration throws.
 */
package com.garlaro.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives being detached after its receiver was already unregistered, which
 * makes ViewFlipper throw on some Android versions.
 */
public class FixedViewFlipper extends ViewFlipper {

	public FixedViewFlipper(Context context) {
		super(context);
	}

	public FixedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Flipping is stopped here because the super call ended early with the exception.
			stopFlipping();
		}
	}
}
