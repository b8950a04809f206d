/*
 * Reaches the info screens the way a user does. fromMenu clicks a row of MainActivity's side menu
 * and returns the intent it started, and each screen is built from that intent. The about screen
 * is checked for its title, version, call dialog and link. The common-problems and agreement
 * screens are checked by the URL their WebView loads. Back on the title bar finishes each screen.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** About us (version, call dialog, link), common problems and the service agreement. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	/** The intent the side menu's row starts. */
	static Intent fromMenu(int row) {
		// Builds a fresh MainActivity on each call. Menu rows 6, 3 and 4 lead to about us, common
		// problems and the agreement.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((ListView) main.findViewById(R.id.main_menu_list_view)).performItemClick(row);
		return shadowOf(main).getNextStartedActivity();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_bar_text)).getText().toString();
	}

	@Test
	public void aboutUsShowsVersionCallsServiceAndOpensTheLink() {
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class, fromMenu(6)).setup().get();
		assertEquals(a.getString(R.string.title_about_us), title(a));
		assertEquals("v" + CarRentalDriverApplication.getVersion(),
				((TextView) a.findViewById(R.id.tv_app_version)).getText().toString());

		// The call dialog's positive button dials with ACTION_CALL and then closes the dialog.
		a.findViewById(R.id.tv_call_us).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertTrue(call.isShowing());
		call.findViewById(R.id.btn_positive_callPhone).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:05550000000", dial.getDataString());
		// the page shows the number it dials
		assertEquals("tel:" + ((TextView) a.findViewById(R.id.tv_call_us)).getText(), dial.getDataString());
		assertFalse(call.isShowing());

		// The address label opens its http link with ACTION_VIEW.
		a.findViewById(R.id.tv_address).performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().startsWith("http"));
		a.findViewById(R.id.btn_title_left).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void commonProblemsAndAgreementShowTheirPages() {
		CommonProblemActivity problems = Robolectric.buildActivity(CommonProblemActivity.class, fromMenu(3)).setup().get();
		assertEquals(problems.getString(R.string.title_activity_common_problem), title(problems));
		// The WebView pages are checked by the last URL they loaded.
		assertTrue(shadowOf((WebView) problems.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("http"));

		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, fromMenu(4)).setup().get();
		assertEquals(agreement.getString(R.string.title_agreement), title(agreement));
		assertTrue(shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/user-agreement.html"));
		agreement.findViewById(R.id.btn_title_left).performClick();
		assertTrue(agreement.isFinishing());
	}
}
