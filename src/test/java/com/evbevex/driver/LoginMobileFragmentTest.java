/*
 * Covers the phone and SMS-code form of LoginActivity against TestServer, without logging in
 * first. setUp finds the LoginMobileFragment's view and types the phone number. getCode requests a
 * code, codeLogin types a code and taps login, and toastAfter reports the toast that results. The
 * 120-second lock on the code button is driven by idling the main looper for set durations.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Logging in with phone and SMS code on the login screen's first form. */
@RunWith(RobolectricTestRunner.class)
public class LoginMobileFragmentTest {

	private static final String PHONE = "13800000001";

	private ActivityController<LoginActivity> controller;
	private LoginActivity activity;
	private View form;
	private Button getCode;

	@Before
	public void setUp() {
		// Only points the app at the test server; no user is logged in.
		TestServer.url();
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		activity = controller.get();
		// Takes the view of the LoginMobileFragment from among the activity's fragments; any
		// others are skipped.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LoginMobileFragment) {
				form = f.getView();
			}
		}
		getCode = (Button) form.findViewById(R.id.btn_get_authcode);
		((EditText) form.findViewById(R.id.et_mobile)).setText(PHONE);
	}

	private String toastAfter(View button) {
		// Clears earlier toasts so the await only sees the one this click raises.
		ShadowToast.reset();
		button.performClick();
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private String codeLogin(String code) {
		((EditText) form.findViewById(R.id.et_password)).setText(code);
		return toastAfter(form.findViewById(R.id.btn_login));
	}

	@Test
	public void logsInWithCodeAndClearsAnotherUsersData() {
		// Leaves another user's id and picture in the app's user object, so the login has to
		// replace them.
		CarRentalDriverApplication.user.setUserId("1002");
		CarRentalDriverApplication.user.setHeadpic("/sdcard/other.jpg");

		assertEquals(activity.getString(R.string.msg_checkword_send_success), toastAfter(getCode));
		assertEquals(activity.getString(R.string.msg_login_success), codeLogin(TestServer.checkword(PHONE)));

		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Logging in as 1001 replaces the id and clears the other user's picture path to "".
		assertEquals("1001", CarRentalDriverApplication.user.getUserId());
		assertEquals("", CarRentalDriverApplication.user.getHeadpic());
	}

	@Test
	public void wrongOrUsedCodeIsRefusedAndGetCodeLocksFor120s() {
		assertEquals(activity.getString(R.string.msg_checkword_send_success), toastAfter(getCode));
		assertFalse(getCode.isClickable());
		// One second after sending, the button reads 119, so the countdown starts from 120 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("119" + activity.getString(R.string.text_count_down), getCode.getText().toString());

		// Uses a code other than the one sent: 000000, or 111111 if 000000 is the code that was
		// sent.
		assertEquals("验证码错误", codeLogin("000000".equals(TestServer.checkword(PHONE)) ? "111111" : "000000"));
		// a code already used (here by another login) reads as expired
		String used = TestServer.checkword(PHONE);
		TestServer.post("/user/driveruser/loginByCheckWord", "phoneNum=" + PHONE + "&checkword=" + used);
		assertEquals(activity.getString(R.string.msg_checkword_timeout), codeLogin(used));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// After 1 + 117 = 118 s the button is still locked. Ten more seconds, 128 s in all, pass
		// the 120 s mark, and the button is clickable with its label restored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(117));
		assertFalse(getCode.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(getCode.isClickable());
		assertEquals(activity.getString(R.string.text_get_authcode), getCode.getText().toString());
	}

	@Test
	public void leavingDuringTheCountdownStopsIt() {
		assertEquals(activity.getString(R.string.msg_checkword_send_success), toastAfter(getCode));
		String lastSecond = "1" + activity.getString(R.string.text_count_down);
		// Ticks one second at a time, at most 120 times, until the label shows 1 s left.
		for (int i = 0; i < 120 && !lastSecond.equals(getCode.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		activity.onBackPressed();
		controller.pause().stop().destroy();
		// Two seconds after the activity is destroyed the label still reads 1 s, so the countdown
		// no longer runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(lastSecond, getCode.getText().toString());
	}
}
