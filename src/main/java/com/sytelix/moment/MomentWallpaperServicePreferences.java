/*
 * Settings screen for the wallpaper's release-speed option. It loads the preference XML and keeps
 * the speed list's summary showing the label for the stored value. The summary is set on resume
 * and refreshed by a change listener. The listener is registered in onResume and removed in
 * onPause, so it runs only while the screen is in front.
 */
package com.sytelix.moment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.sytelix.moment.constants.MomentConstants;
import com.sytelix.moment.lib.R;

public class MomentWallpaperServicePreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	ListPreference mSpeedAdjustment;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.wallpaper_preferences);
	    mSpeedAdjustment = (ListPreference) getPreferenceScreen().findPreference(MomentConstants.KEY_SPEED_ADJUSTMENT);
	}
	@SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // An unset preference is read as "0", which maps to the first entry label.
        mSpeedAdjustment.setSummary(getSettingForValue(sharedPreferences.getString(MomentConstants.KEY_SPEED_ADJUSTMENT, "0")));
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    // Other keys are ignored, because only the speed list shows its value as a summary.
	    if( key.equals( MomentConstants.KEY_SPEED_ADJUSTMENT)) {
	        mSpeedAdjustment.setSummary(getSettingForValue(sharedPreferences.getString(MomentConstants.KEY_SPEED_ADJUSTMENT, "0")));
	    } 
	}
	
	// Returns the ListPeference summary according to the selected value
	private String getSettingForValue(String speedValueIn) {
	    String[] arrayEntries = getResources().getStringArray(R.array.pref_speed_adjustment_entries);
	    String finalString = "";
	    
	    int speedValue = Integer.valueOf(speedValueIn);
	    
	    // Stored values 0, 5, 10 and 15 map to entries 0 to 3 of the entries array. Any other
	    // number leaves the summary empty, and a non-numeric string makes Integer.valueOf throw
	    // NumberFormatException.
	    switch(speedValue) {
	        case 0 : finalString = arrayEntries[0];
	            break;
	        case 5 : finalString = arrayEntries[1];
	            break;
	        case 10 : finalString = arrayEntries[2];
	            break;
	        case 15: finalString = arrayEntries[3];
	        	break;
	    }
	    return finalString;
	}
}
