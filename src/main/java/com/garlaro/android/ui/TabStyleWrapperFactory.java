/*
 * Picks tab styling for the running platform: TabStyle16 below Froyo, otherwise TabStyle22,
 * falling back to TabStyle16 if that class fails verification.
 */
package com.garlaro.android.ui;

import android.os.Build;

public class TabStyleWrapperFactory {

	public static TabStyleWrapper getTabStyleWrapper() {
		TabStyleWrapper tabStyle;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			tabStyle = new TabStyle16();
		}
		else{
			try{
				tabStyle = new TabStyle22();
			}
			catch(VerifyError e){
				tabStyle = new TabStyle16();
			}
		}
		
		return tabStyle;
	}

}
