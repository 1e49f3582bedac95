/*
 * Horizontal row of buttons acting as a single-choice selector. addControls builds one button per
 * label and tags each with its index. A shared click handler updates selected, repaints every
 * button's background from its position and selection, then notifies the listener. Backgrounds
 * distinguish the left end, the right end and middle segments, each with a selected variant. After
 * each layout pass, all buttons are widened to match the widest one.
 */
package com.garlaro.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;

public class SegmentedControl extends LinearLayout {
	
	public static interface SegmentedControlListener{
		public void onSegmentSelected(int index);
	};

	/**
	 * Kept from the constructor so addControls can create buttons with it.
	 */
	private Context context;
	/**
	 * Index of the highlighted segment; set by addControls from its default and changed by clicks.
	 */
	private int selected;
	private SegmentedControlListener listener;


	private OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the Integer index set in addControls; clicking the segment that is
			// already selected does nothing, so the listener fires only on a change.
			int nSelected = (Integer) v.getTag();
			if(selected != nSelected){
				selected = nSelected;
				
				final int num = getChildCount();
				for(int i=0;i<num;i++){
					((Button)getChildAt(i)).setBackgroundResource(getDrawableForButtonAt(i, num));
				}
				
				if(listener != null)
					listener.onSegmentSelected(selected);
			}
		}
	};

	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	/**
	 * Position 0 is tested first, so a lone button gets the left drawable; example: with total 3
	 * and selected 1 the three buttons get left, middle selected, right.
	 */
	private int getDrawableForButtonAt(final int pos, final int total){
		// first
		if(pos == 0){
			// selected
			if(pos == selected){
				return R.drawable.segmented_left_selected;
			}
			else{ // not selected
				return R.drawable.segmented_left;
			}
		}
		else if (pos == total - 1){ // last
			// selected
			if(pos == selected)
				return R.drawable.segmented_right_selected;
			else
				return R.drawable.segmented_right;
		}
		else{							// middle
			// selected
			if(pos == selected)
				return R.drawable.segmented_middle_selected;
			else
				return R.drawable.segmented_middle;
		}
	}

	/**
	 * def is not range-checked; if it matches no index, no segment looks selected until the first
	 * click.
	 */
	public void addControls(final String[] labels, final int def){
		final int len = labels.length;
		selected = def;
		for(int i=0;i<len;i++){
			Button btn = new Button(context);
			btn.setTextAppearance(context, R.style.SegmentedViewTextAppearance);
			btn.setSingleLine();
			btn.setEllipsize(TextUtils.TruncateAt.END);
			// Height is 32 dp converted to pixels with rounding: at density 1.5, 32*1.5+0.5 =
			// 48.5, truncated to 48.
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (32 * this.getResources().getDisplayMetrics().density + 0.5f));
			lp.setMargins(0, 0, 0, 0);
			btn.setText(labels[i]);
			btn.setOnClickListener(onClick);
			btn.setBackgroundResource(getDrawableForButtonAt(i, len));
			// This index tag is what onClick reads back to learn which segment was pressed.
			btn.setTag(i);
			
			int padding = (int) (16 * this.getResources().getDisplayMetrics().density + 0.5f);
			btn.setPadding( padding, 0, padding, 0);
			
			addView(btn, lp);
			
			Tuba.log(this, "btn width="+btn.getWidth());
		}
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// make all segments as wide as the widest one
		final int num = getChildCount();
		int max = 0;
		for(int i=0;i<num;i++){
			// Every child is cast to Button, so only views added by addControls may live in this
			// layout.
			int width = ((Button)getChildAt(i)).getWidth();
			if(max < width)
				max = width;
		}

		for(int i=0;i<num;i++){
			((Button)getChildAt(i)).setWidth(max);
		}

	}
	
	public void setListener(SegmentedControlListener listener) {
		this.listener = listener;
	}
	
	public SegmentedControlListener getListener() {
		return listener;
	}

}
