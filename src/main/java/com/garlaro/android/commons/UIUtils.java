/*
 * Fades views in and out with the platform's stock animations, starting the fade before setting
 * the new visibility.
 */
package com.garlaro.android.commons;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Shows and hides views with a fade.
 */
public final class UIUtils {

	private UIUtils() {
	}

	/**
	 * Fades a view in; a view already visible is left alone.
	 */
	public static void makeVisible(Context context, View view) {
		// The check keeps a repeated call from restarting the fade on a view already shown.
		if (view.getVisibility() != View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades a visible view out; it keeps its place in the layout.
	 */
	public static void makeInvisible(Context context, View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
			// The fade-out still shows after this, because a parent keeps drawing a child that has
			// a running animation.
			view.setVisibility(View.INVISIBLE);
		}
	}
}
