/*
 * Drives account activation end to end. Step one asks for a code and takes the login data; step
 * two takes the personal data and submits. The code is read from the server, as the driver would
 * get it by SMS. A submit with a wrong code must leave step two open with the timeout toast. A
 * second submit with the right code closes it, step one closes on that result, and a login with
 * the new password returns the data entered.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevex.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activating an account in two steps. */
@RunWith(RobolectricTestRunner.class)
public class ActiveAccountActivityTest {

	private static final String PHONE = "13900000009";

	@Before
	public void setUp() {
		// Only resets the server; activation needs no driver logged in.
		TestServer.url();
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Goes from the first step with the code typed to the second, fills it and registers. */
	private static ActiveAccountActivityTwo register(ActiveAccountActivity one, String code) {
		type(one, R.id.et_authcode, code);
		one.findViewById(R.id.btn_next).performClick();
		// Step two is started for a result, and its intent carries what step one collected.
		Intent next = shadowOf(one).getNextStartedActivityForResult().intent;
		ActiveAccountActivityTwo two = Robolectric.buildActivity(ActiveAccountActivityTwo.class, next).setup().get();
		type(two, R.id.et_real_name, "赵新");
		two.findViewById(R.id.tv_sex).performClick();
		// The sex picker is the latest dialog; choosing the female row and confirming must put the
		// female text on the screen.
		Dialog sex = ShadowDialog.getLatestDialog();
		sex.findViewById(R.id.ll_womman).performClick();
		sex.findViewById(R.id.btn_confirm).performClick();
		assertEquals(two.getString(R.string.text_female), ((TextView) two.findViewById(R.id.tv_sex)).getText().toString());
		type(two, R.id.et_user_belong_fleet, "一车队");
		type(two, R.id.et_car_type, "经济型");
		type(two, R.id.et_car_number, "京A12345");
		// Cleared so the wait below sees only the toast from this submit.
		ShadowToast.reset();
		two.findViewById(R.id.btn_submit).performClick();
		// The reply arrives on a network thread. Waiting for any toast covers both the failure and
		// the success.
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return two;
	}

	@Test
	public void activatesAccountAfterAWrongCode() throws Exception {
		ActivityController<ActiveAccountActivity> controller = Robolectric.buildActivity(ActiveAccountActivity.class).setup();
		ActiveAccountActivity one = controller.get();
		type(one, R.id.et_phone_number, PHONE);
		one.findViewById(R.id.btn_get_authcode).performClick();
		TestServer.await(() -> TestServer.checkword(PHONE) != null);
		// the code comes only by SMS: the server checks the one typed when registering
		String code = TestServer.checkword(PHONE);
		type(one, R.id.et_login_account, "driver9");
		type(one, R.id.et_password, "pass99");
		type(one, R.id.et_password_again, "pass99");
		// Any code except the real one: 000000, or 111111 if the real one happens to be 000000.
		ActiveAccountActivityTwo two = register(one, code.equals("000000") ? "111111" : "000000");
		assertEquals(two.getString(R.string.msg_authcode_timeout), ShadowToast.getTextOfLatestToast());
		assertFalse(two.isFinishing());

		// Reuses step one with the right code, which starts a fresh step-two activity.
		two = register(one, code);
		assertTrue(two.isFinishing());
		assertEquals(two.getString(R.string.msg_register_ok), ShadowToast.getTextOfLatestToast());

		// Feeds step two's result code to step one, which must finish on it.
		shadowOf(one).receiveResult(two.getIntent(), shadowOf(two).getResultCode(), null);
		assertTrue(one.isFinishing());
		controller.pause().stop().destroy();
		JSONObject login = new JSONObject(TestServer.post("/user/driveruser/loginByPassword",
				"phoneNum=" + PHONE + "&password=pass99"));
		assertEquals(1, login.getInt("result"));
		assertEquals("赵新", login.getString("name"));
		// 2 is the sex value the server stores for the female choice.
		assertEquals(2, login.getInt("sex"));
		assertEquals("一车队", login.getString("cargroup"));
	}
}
