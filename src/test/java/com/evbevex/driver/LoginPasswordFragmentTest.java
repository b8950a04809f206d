/*
 * Drives the password form of LoginActivity against TestServer and checks a successful login and
 * several refused ones. setUp starts the test server, builds the activity, switches the login mode
 * so the password fragment is attached, and keeps that fragment's root view. login fills the phone
 * and password fields and clicks the button. Because the server replies asynchronously, each test
 * polls for a toast and then reads the outcome from the toast, the next started activity and the
 * shared CarRentalDriverApplication.user.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in with phone and password on the login screen's second form. */
@RunWith(RobolectricTestRunner.class)
public class LoginPasswordFragmentTest {

	private LoginActivity activity;
	/**
	 * Root view of the LoginPasswordFragment found in setUp; it stays null if no such fragment is
	 * attached, and then every login call throws.
	 */
	private View form;

	@Before
	public void setUp() {
		TestServer.url();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Clicking the mode switch is what brings the password fragment in, so the loop below
		// finds it only after this click.
		activity.findViewById(R.id.tv_login_mode).performClick();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LoginPasswordFragment) {
				form = f.getView();
			}
		}
	}

	private void login(String phone, String password) {
		((EditText) form.findViewById(R.id.et_mobile)).setText(phone);
		((EditText) form.findViewById(R.id.et_password)).setText(password);
		// The toast is reset before the click so that a toast left from an earlier attempt cannot
		// satisfy the await that follows.
		ShadowToast.reset();
		form.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void logsInAndOpensMainScreen() {
		login("13800000001", "123456");
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(activity.getString(R.string.msg_login_success), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("1001", CarRentalDriverApplication.user.getUserId());
		assertEquals("13800000001", CarRentalDriverApplication.user.getPhone());
		assertFalse(CarRentalDriverApplication.user.getSessionId().isEmpty());
	}

	@Test
	public void shortPhoneWrongPasswordAndInactiveAccountAreRefused() {
		// A ten-digit phone is refused on the device with no request, so the toast is already
		// there and no await is needed.
		login("1380000000", "123456");
		assertFalse(form.findViewById(R.id.btn_login).isClickable());
		assertEquals(activity.getString(R.string.toast_wrong_phone_num), ShadowToast.getTextOfLatestToast());

		login("13800000001", "bad");
		// With an eleven-digit phone the button is clickable again right after the click, while
		// the request is still in flight.
		assertTrue(form.findViewById(R.id.btn_login).isClickable());
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		login("13800000003", "654321");
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("账号未激活", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts starts an activity or leaves a session id on the user.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", CarRentalDriverApplication.user.getSessionId());
	}
}
