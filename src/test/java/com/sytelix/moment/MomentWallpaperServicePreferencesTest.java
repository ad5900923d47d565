/*
 * Checks the speed list of the wallpaper settings screen: its four stored values, that its summary
 * shows the label of the chosen value, and that the choice outlives the activity.
 */
package com.sytelix.moment;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MomentWallpaperServicePreferencesTest {

	@Test
	@SuppressWarnings("deprecation")
	public void speedListOffersFourSpeedsAndItsSummaryFollowsTheChoice() {
		MomentWallpaperServicePreferences activity = Robolectric.buildActivity(MomentWallpaperServicePreferences.class).setup().get();
		ListPreference speed = (ListPreference) activity.getPreferenceScreen().findPreference("KEY_SPEED_ADJUSTMENT");
		assertArrayEquals(new CharSequence[] { "0", "5", "10", "15" }, speed.getEntryValues());
		assertEquals("None", speed.getSummary());
		speed.setValue("10");
		assertEquals("Medium", speed.getSummary());
		// A freshly built activity must read the stored value back, so "Medium" here shows that
		// setValue persisted "10" and did not only update the first screen.
		activity = Robolectric.buildActivity(MomentWallpaperServicePreferences.class).setup().get();
		assertEquals("Medium", activity.getPreferenceScreen().findPreference("KEY_SPEED_ADJUSTMENT").getSummary());
	}
}
