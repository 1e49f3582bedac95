/*
 * A base for screens that show several station lists behind a segmented control. Each data source
 * URL gets its own list, stacked in a view flipper with fade animations. Subclasses supply the
 * labels, the sources, the default segment and per-position settings. A selected position is used
 * directly as an index into the tabs list and the flipper, so labels and sources must be in the
 * same order. Only the visible list is told it is shown. Switching segments hides the old list and
 * shows the new one, and onPause and onResume do the same for the current list.
 */
package fm.tuba.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.AnimationUtils;

import com.garlaro.android.commons.NetImagesListView;
import com.garlaro.android.ui.FixedViewFlipper;
import com.garlaro.android.ui.SegmentedControl;

import java.util.ArrayList;

public abstract class StationsActivity extends Activity implements SegmentedControl.SegmentedControlListener {
	
	private ArrayList< NetImagesListView > tabs;
	private int currentTab;
	private FixedViewFlipper viewFlipper;
	private SegmentedControl segmentedControl;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.stations_tab );
		
		segmentedControl = (SegmentedControl) findViewById( R.id.segmented );
		viewFlipper = (FixedViewFlipper) findViewById( R.id.segmented_menu_flipper );
		viewFlipper.setInAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_in ));
		viewFlipper.setOutAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_out ));
		
		// The default segment is passed so the control starts with that segment selected.
		segmentedControl.addControls( getSegmentedLabels( ), getDefaultSegment( ));
		segmentedControl.setListener( this );
		
		tabs = new ArrayList< NetImagesListView >( );
		
		String[] sources = getDataSources( );
		for( int c = 0; c < sources.length; c++ ) {
			addTab( sources[ c ]);
		}
		
		// The default must be a valid source index, or tabs.get in onResume throws.
		currentTab = getDefaultSegment( );
	
		viewFlipper.setDisplayedChild( getDefaultSegment( ));
	}
	
	public abstract int getDefaultSegment( );
	
	public abstract String[] getSegmentedLabels( );
	
	public abstract String[] getDataSources( );
	
	public abstract boolean isFastScrollForSegment( int position );
	
	public abstract boolean isEndless( int position );
	
	public abstract int getContentExpirationForSegment( int position );
	
	private void addTab( String url ) {
		// The list's size before the add is the new tab's position, so the per-segment callbacks
		// get 0, 1, … in source order.
		boolean isEndless = isEndless( tabs.size( ));
		Tuba.log( this, "tab " + tabs.size( ) + ": " + isEndless );
		
		NetImagesListView listView = new StationsListView( this, url, isFastScrollForSegment( tabs.size( )), isEndless, false );
		listView.setContentExpiration( getContentExpirationForSegment( tabs.size( )));
		
		tabs.add( listView );
		viewFlipper.addView( listView );
	}
	
	@Override
	public void onResume( ) {
		super.onResume( );
		
		viewFlipper.setDisplayedChild( currentTab );
		
		// onCreate does not call onTabShow, so the first list is first shown here, after creation.
		tabs.get( currentTab ).onTabShow( );
	}
	
	@Override
	public void onPause( ) {
		super.onPause( );
		
		tabs.get( currentTab ).onTabHide( );
	}
	
	private void showTab( int position ) {
		// Selecting the segment already shown does nothing.
		if( position != currentTab ) {
			
			tabs.get( currentTab ).onTabHide( );
			
			currentTab = position;
			viewFlipper.setDisplayedChild( position );
			
			tabs.get( currentTab ).onTabShow( );
		}
	}
	
	public void onSegmentSelected( int position ) {
		showTab( position );
	}
	
}
