/*
 * Opens the main screen after a login, shows the side menu and works its first row. The state text
 * there opens a popup whose offline choice calls TestServer, and the quit entry logs out. The main
 * looper is idled between steps, and TestServer.await polls until a condition holds, because
 * server answers arrive asynchronously. The test ends by checking three things: quitting keeps the
 * device-side switches and the user id, it empties session and username, and the server refuses
 * the old session afterwards.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The side menu's online/offline popup and quit. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	@Test
	public void goesOfflineThenQuitsKeepingSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btn_notify).performClick();
		// Runs the work the menu posted, so the list has laid out its rows before getChildAt(0) is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		View userRow = ((ListView) activity.findViewById(R.id.main_menu_list_view)).getChildAt(0);
		TextView state = (TextView) userRow.findViewById(R.id.list_item_title2);
		assertEquals(activity.getString(R.string.text_on_line), state.getText().toString());

		state.performClick();
		// The popup opened by the state click is the latest popup the application shadow recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The toast record is cleared first, so the await below waits for the toast of this
		// offline call and not an earlier one.
		ShadowToast.reset();
		popup.getContentView().findViewById(R.id.tv_offline).performClick();
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.msg_offline_success), ShadowToast.getTextOfLatestToast());
		assertFalse(CarRentalDriverApplication.user.getIsOnline());
		shadowOf(Looper.getMainLooper()).idle();
		// The row is fetched again, because the list may have rebuilt its child views after the
		// state changed.
		userRow = ((ListView) activity.findViewById(R.id.main_menu_list_view)).getChildAt(0);
		assertEquals(activity.getString(R.string.text_off_line),
				((TextView) userRow.findViewById(R.id.list_item_title2)).getText().toString());

		UserInfo user = CarRentalDriverApplication.user;
		String session = user.getSessionId();
		// These are set to non-default values so the asserts after quitting show that they survive
		// logout.
		user.setIsPullUpApp(false);
		user.setIsSoundOff(true);
		// The third item of the user row is the quit entry, and its server call finishes the
		// activity asynchronously.
		userRow.findViewById(R.id.list_item_title3).performClick();
		TestServer.await(() -> activity.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(user.getIsPullUpApp());
		assertTrue(user.getIsSoundOff());
		// The user id stays, while the session id and username become empty strings rather than
		// null.
		assertEquals("1001", user.getUserId());
		assertEquals("", user.getSessionId());
		assertEquals("", user.getUsername());
		// the server ended the session
		assertTrue(TestServer.post("/user/driveruser/selDriverState",
				"sessionid=" + session + "&userid=1001&state=1").contains("\"result\":-3"));
	}
}
