/*
 * Runs the app once from a plain main method. main starts the shared server, runs the single test
 * through JUnit, prints any failure traces and exits with 0 or 1. The test builds the login
 * activity through its lifecycle, drains the main looper, then walks the view tree depth first. It
 * prints each visible text view's text, or its hint in brackets when the text is empty.
 */
package com.evbevex;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbevex.driver.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.os.Looper;

/**
 * Starts the app under Robolectric, its host here: the driver-service stand-in first, then
 * CarRentalDriverApplication and the launcher activity through its lifecycle; prints the activity
 * shown and the texts on it. Run with the README's start command (mvn exec:java).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Started before JUnit runs, so driverservice.url is already set when the app makes its
		// first request.
		TestServer.url();
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Idling runs the work the activity posted during setup, so texts set that way are printed
		// too.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Activity shown: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A view that is not shown, or has no visible area on screen, is skipped together with its
		// whole subtree.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.length() == 0 && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			// Views with neither text nor hint print nothing, but their children are still
			// visited.
			if (text.length() > 0) {
				System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
