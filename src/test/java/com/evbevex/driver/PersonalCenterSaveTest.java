/*
 * Edits PersonalCenterActivity after a login and saves it with the title bar's right button. One
 * test changes the name and sex, then checks the toast, the result code, the shared user and,
 * through a fresh login, the profile stored on the server. The other ends the session first with a
 * second login and expects the timeout dialog that leads to LoginActivity.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The personal centre saves name, phone and sex, and a timed-out session goes to login. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterSaveTest {

	private PersonalCenterActivity activity;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		activity = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
	}

	@Test
	public void savesNameAndSex() throws Exception {
		EditText name = (EditText) activity.findViewById(R.id.personal_details_name_editor);
		// The name field starts with the logged-in user's name.
		assertEquals(CarRentalDriverApplication.user.getUsername(), name.getText().toString());
		name.setText("王新");
		// The female button is stored as sex 2, as the checks below expect on both the device and
		// the server.
		activity.findViewById(R.id.personal_details_radiobtn_female).performClick();
		activity.findViewById(R.id.btn_title_right).performClick();
		// Saving finishes the activity only after the server has replied.
		TestServer.await(() -> activity.isFinishing());

		assertEquals(activity.getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("王新", CarRentalDriverApplication.user.getUsername());
		assertEquals(2, CarRentalDriverApplication.user.getSex());
		// A fresh login reads the saved profile back; since a login ends the previous session, it
		// runs only after saving.
		JSONObject server = new JSONObject(TestServer.post("/user/driveruser/loginByPassword",
				"phoneNum=13800000001&password=123456"));
		assertEquals("王新", server.getString("name"));
		assertEquals(2, server.getInt("sex"));
	}

	@Test
	public void timedOutSessionLeadsToLogin() {
		// another login ends this session on the server
		TestServer.post("/user/driveruser/loginByPassword", "phoneNum=13800000001&password=123456");
		// This save is sent with a session the server no longer accepts, which raises the timeout
		// dialog.
		activity.findViewById(R.id.btn_title_right).performClick();
		TestServer.await(() -> Serving.shownDialogWith(R.id.btn_yes) != null);
		Dialog dialog = Serving.shownDialogWith(R.id.btn_yes);
		assertEquals(activity.getString(R.string.msg_session_timeout),
				((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		// Confirming starts LoginActivity and finishes the personal centre.
		dialog.findViewById(R.id.btn_yes).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
