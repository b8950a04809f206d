/*
 * Walks the two-step password change against TestServer. The first screen requests a check word
 * and starts the second screen for a result; the second screen takes the check word and the new
 * password twice. TestServer.checkword reads the code the server issued, since the intent never
 * carries it. The second test shows that a phone number the server refuses leaves the first screen
 * ready for another try.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evbevex.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the password with the check word sent to the phone. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordActivityTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	/**
	 * Types the three fields and presses the title's right button. The toast record is reset
	 * first, so the latest toast is the one this press caused.
	 */
	private static void fill(UpdatePasswordActivityTwo two, String code, String pw1, String pw2) {
		((EditText) two.findViewById(R.id.et_checkword)).setText(code);
		((EditText) two.findViewById(R.id.et_new_password)).setText(pw1);
		((EditText) two.findViewById(R.id.et_new_password_again)).setText(pw2);
		ShadowToast.reset();
		two.findViewById(R.id.btn_title_right).performClick();
	}

	@Test
	public void changesPasswordWithCheckWord() {
		ActivityController<UpdatePasswordActivity> one = Robolectric.buildActivity(UpdatePasswordActivity.class).setup();
		// The phone field is left untouched, and the extra checked below shows the logged-in
		// number is what gets sent.
		one.get().findViewById(R.id.btn_title_right).performClick();
		// Waits for the asynchronous reply that starts the second screen. Peeking does not remove
		// the intent, so the next line can still take it.
		TestServer.await(() -> shadowOf(one.get()).peekNextStartedActivityForResult() != null);
		Intent next = shadowOf(one.get()).getNextStartedActivityForResult().intent;
		assertEquals(UpdatePasswordActivityTwo.class.getName(), next.getComponent().getClassName());
		assertEquals("13800000001", next.getStringExtra("phoneNum"));
		// the code comes only by SMS
		assertNull(next.getStringExtra("checkword"));

		UpdatePasswordActivityTwo two = Robolectric.buildActivity(UpdatePasswordActivityTwo.class, next).setup().get();
		String code = TestServer.checkword("13800000001");
		// Mismatched new passwords are refused with a toast straight away, with no wait needed.
		fill(two, code, "new&pw1", "new&pw2");
		assertEquals(two.getString(R.string.text_password_not_match), ShadowToast.getTextOfLatestToast());

		fill(two, code, "new&pw1", "new&pw1");
		TestServer.await(() -> two.isFinishing());
		assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());
		// Robolectric does not route results between separately built activities, so the second
		// screen's result code is handed back by hand. The first screen then finishes.
		shadowOf(one.get()).receiveResult(next, shadowOf(two).getResultCode(), null);
		assertTrue(one.get().isFinishing());
		// The ampersand in the new password is sent as %26 so it is not read as a field separator.
		// A successful login with it shows the server stored the new password.
		assertTrue(TestServer.post("/user/driveruser/loginByPassword",
				"phoneNum=13800000001&password=new%26pw1").contains("\"result\":1"));
	}

	@Test
	public void refusedPhoneLeavesTheScreenUsable() {
		UpdatePasswordActivity one = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		((EditText) one.findViewById(R.id.et_phone)).setText("13900000000");
		one.findViewById(R.id.btn_title_right).performClick();
		TestServer.await(() -> ShadowToast.getLatestToast() != null);
		// After the refusal the latest dialog is no longer showing, and the button can be pressed
		// again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(one.findViewById(R.id.btn_title_right).isClickable());
		assertNull(shadowOf(one).getNextStartedActivityForResult());
	}
}
