/*
 * Styling strategy for a TabWidget, chosen per platform version by TabStyleWrapperFactory.
 */
package com.garlaro.android.ui;

import android.content.Context;
import android.widget.TabWidget;

public interface TabStyleWrapper {
	public void setStyle(Context context, TabWidget tabWidget);
}
