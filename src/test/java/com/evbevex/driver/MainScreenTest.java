/*
 * Logs in through TestServer, builds MainActivity and checks the two dialogs it raises: the update
 * offer that follows its version check, and the session-timeout prompt that follows a broadcast.
 * Both dialogs appear asynchronously, so each is awaited and then found by shownDialogWith using
 * one of its button ids.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evbevex.TestServer;
import static com.evbevex.Serving.shownDialogWith;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen offers the newer version and sends a timed-out session back to login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	@Test
	public void versionCheckOpensUpdateDialogAndSessionTimeoutLeadsToLogin() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The version check answers asynchronously, so the test polls until a dialog holding the
		// not-yet button is showing.
		TestServer.await(() -> shownDialogWith(R.id.btn_not_yet) != null);
		Dialog update = shownDialogWith(R.id.btn_not_yet);
		assertEquals(activity.getString(R.string.text_found_new_version) + "2.0.0",
				((TextView) update.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("新增现金收款;\r\n订单列表分页加载;\r\n修复已知问题;",
				((TextView) update.findViewById(R.id.tv_content)).getText().toString());
		update.findViewById(R.id.btn_not_yet).performClick();
		assertFalse(update.isShowing());

		// Sending the timeout action as a broadcast makes the activity raise the dialog with a yes
		// button, as the await below expects.
		activity.sendBroadcast(new Intent("com.evbevex.driver.ACTION_SESSION_TIMEOUT"));
		TestServer.await(() -> shownDialogWith(R.id.btn_yes) != null);
		Dialog timeout = shownDialogWith(R.id.btn_yes);
		assertEquals(activity.getString(R.string.msg_session_timeout),
				((TextView) timeout.findViewById(R.id.tv_title)).getText().toString());
		// Confirming starts LoginActivity and finishes the main screen, so a stale screen is not
		// left behind the login.
		timeout.findViewById(R.id.btn_yes).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
