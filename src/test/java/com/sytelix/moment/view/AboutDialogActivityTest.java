/*
 * Opens AboutDialogActivity with the isfree.version extra and checks the intents its buttons
 * start. In the free layout the store button first sends a market: link. Once unresolvable intents
 * fail and a browser is registered for the web link, the same button must send the web link
 * instead. The paid layout has no store button, and its feedback button sends a send intent
 * wrapped in a chooser.
 */
package com.sytelix.moment.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sytelix.moment.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogActivityTest {

	private AboutDialogActivity open(boolean isFree) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutDialogActivity.class).putExtra("isfree.version", isFree);
		return Robolectric.buildActivity(AboutDialogActivity.class, intent).setup().get();
	}

	@Test
	public void freeLayoutSendsTheMarketLinkOrTheWebLinkWhenNothingHandlesIt() {
		AboutDialogActivity activity = open(true);
		activity.findViewById(R.id.button_visit_store).performClick();
		// By default Robolectric records started activities without resolving them, so the market
		// link goes out as it is.
		assertEquals("market://details?id=com.sytelix.moment.pro&c=apps", shadowOf(activity).getNextStartedActivity().getDataString());
		String web = "http://play.google.com/store/apps/details?id=com.sytelix.moment.pro";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a handler for the web link only, so the market intent still has none.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// From here on, starting an intent with no handler fails. The web link asserted next can
		// therefore only be started once the market link is refused.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.button_visit_store).performClick();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void paidLayoutOffersOnlyFeedbackByEmail() {
		AboutDialogActivity activity = open(false);
		// The paid layout has no store button, so findViewById gives null.
		assertNull(activity.findViewById(R.id.button_visit_store));
		activity.findViewById(R.id.button_provide_feedback).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
