/*
 * Drives the personal settings screen under Robolectric after a login through TestServer. Each
 * switch image is identified by the drawable resource its background was created from. The test
 * flips both switches and checks that the logged-in user object follows. It then leaves through
 * the title's left button and builds a fresh screen to see the stored states shown again and
 * toggled back.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pull-up-app and sound switches are kept and shown again. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingActivityTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	/**
	 * Returns the resource id the ImageView's background was inflated from, read through the
	 * Robolectric shadow. An id missing from the layout makes findViewById return null and fails
	 * here with an exception, not a wrong id.
	 */
	private static int shown(PersonalSettingActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void switchesAreStoredAndShownAgain() {
		// The screen is opened with the intent InfoScreensTest.fromMenu(7) builds, and for this
		// user both switches start open.
		PersonalSettingActivity a = Robolectric.buildActivity(PersonalSettingActivity.class, InfoScreensTest.fromMenu(7)).setup().get();
		assertEquals(R.drawable.icon_open, shown(a, R.id.iv_pull_up_app));
		assertEquals(R.drawable.icon_open, shown(a, R.id.iv_sound));

		a.findViewById(R.id.iv_pull_up_app).performClick();
		a.findViewById(R.id.iv_sound).performClick();
		assertEquals(R.drawable.icon_off, shown(a, R.id.iv_pull_up_app));
		assertEquals(R.drawable.icon_off, shown(a, R.id.iv_sound));
		// The two flags have opposite sense: one click each turns pull-up off and sound-off on,
		// which is why both icons show off.
		assertFalse(CarRentalDriverApplication.user.getIsPullUpApp());
		assertTrue(CarRentalDriverApplication.user.getIsSoundOff());

		a.findViewById(R.id.btn_title_left).performClick();
		assertTrue(a.isFinishing());
		// This screen is built with no intent, so the off states it shows must come from what the
		// first screen kept.
		PersonalSettingActivity again = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
		assertEquals(R.drawable.icon_off, shown(again, R.id.iv_pull_up_app));
		assertEquals(R.drawable.icon_off, shown(again, R.id.iv_sound));
		again.findViewById(R.id.iv_sound).performClick();
		assertFalse(CarRentalDriverApplication.user.getIsSoundOff());
		assertEquals(R.drawable.icon_open, shown(again, R.id.iv_sound));
	}
}
