/*
 * Checks that Robolectric starts the app's own Application class and that the login screen opens
 * on page 0 of its pager, with the mode label offering the password form. One click on the label
 * moves the pager to page 1 and swaps the label to offer the mobile form. The label therefore
 * always names the form a click would switch to.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.view.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts on the login screen and its toggle switches the two forms. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loginScreenOpensOnCodeLoginAndToggles() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CarRentalDriverApplication);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.fl_login_info);
		TextView mode = (TextView) activity.findViewById(R.id.tv_login_mode);
		// Page 0 is the check-code form shown first.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.text_login_pw), mode.getText().toString());

		mode.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.text_login_mobile), mode.getText().toString());
	}
}
