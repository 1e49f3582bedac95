/*
 * Shows the settings screen from R.xml.settings. Each change of the push checkbox is sent to
 * PushServerUtilities.changeStatus, as "1" when checked and "0" when cleared.
 */
package fm.tuba.core;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import fm.tuba.core.notification.PushServerUtilities;

public class PreferencesActivity extends PreferenceActivity {
	
	public CheckBoxPreference pref_push;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.settings );
		
		pref_push = (CheckBoxPreference) getPreferenceManager( ).findPreference( "pref_push" );
		pref_push.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange( Preference preference, Object newValue ) {
				if( newValue.toString( ).equals( "true" ) ) {
					PushServerUtilities.changeStatus( "1" );
				} else {
					PushServerUtilities.changeStatus( "0" );
				}
				// Returning true lets the checkbox store its new state.
				return true;
			}
		});
	}
	
}
