/*
 * Shows the streaming stations list as the whole screen, without fast scroll or endless paging. It
 * forwards resume and pause to the list as tab show and hide, and fades the list in on each
 * resume.
 */
package fm.tuba.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garlaro.android.commons.NetImagesListView;

public class TubaStationsActivity extends Activity {

	private Animation fadeIn;
	
	private NetImagesListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean autoStart = false;
		// Auto-start needs both the autoStart extra and the auto_start resource flag to be true.
		if(getIntent().getExtras().getBoolean("autoStart"))		
			autoStart = getResources().getBoolean(R.bool.auto_start);
        listView = new StationsListView(this, "stations_streaming", false, false, autoStart);
        setContentView(listView);
        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		listView.onTabShow();
		listView.startAnimation(fadeIn);
	}

	@Override
	public void onPause() {
		super.onPause();
		listView.onTabHide();
	}	

}
