/*
 * Gives a TabWidget the app's bottom strip drawables by writing its private fields through
 * reflection.
 */
package com.garlaro.android.ui;

import android.content.Context;
import android.widget.TabWidget;

import fm.tuba.core.R;

import java.lang.reflect.Field;

/**
 * Tab strips for Android before 2.2, whose TabWidget has no setters for them: its private strip
 * fields are set instead.
 */
public class TabStyle16 implements TabStyleWrapper {

	@Override
	public void setStyle(Context context, TabWidget tabWidget) {
		setStrip(tabWidget, "mBottomLeftStrip", context, R.drawable.tab_bottom_left);
		setStrip(tabWidget, "mBottomRightStrip", context, R.drawable.tab_bottom_right);
	}

	private void setStrip(TabWidget tabWidget, String fieldName, Context context, int drawable) {
		try {
			// The field name must match a field of the platform's TabWidget exactly; any lookup or
			// access failure is printed and leaves that strip as it was.
			Field field = TabWidget.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(tabWidget, context.getResources().getDrawable(drawable));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
