/*
 * Sets the tab widget's left and right strip drawables from the bottom-strip resources.
 */
package com.garlaro.android.ui;

import android.content.Context;
import android.widget.TabWidget;

import fm.tuba.core.R;

public class TabStyle22 implements TabStyleWrapper {

	@Override
	public void setStyle(Context context, TabWidget tabWidget) {
		tabWidget.setLeftStripDrawable(R.drawable.tab_bottom_left);
		tabWidget.setRightStripDrawable(R.drawable.tab_bottom_right);
	}

}
