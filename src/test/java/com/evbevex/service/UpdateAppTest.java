package com.evbevex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.MainActivity;
import com.evbevex.driver.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The update dialog's download goes through CarRentalService into external storage. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	@Test
	public void updateDialogDownloadsApkAndNotifiesToInstall() throws Exception {
		// running as Application.onCreate would have it
		Robolectric.buildService(CarRentalService.class).create();
		Robolectric.buildActivity(MainActivity.class).setup();
		TestServer.await(() -> Serving.shownDialogWith(R.id.btn_not_yet) != null);
		Serving.shownDialogWith(R.id.btn_not_yet).findViewById(R.id.btn_ok).performClick();

		Context app = CarRentalDriverApplication.mContext;
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		TestServer.await(() -> notifications.getAllNotifications().size() > 0);
		File apk = new File(Environment.getExternalStorageDirectory(), "driver-2.0.apk");
		assertArrayEquals(Files.readAllBytes(new File("stubs/driverservice/app/driver-2.0.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.title_download_done), shadowOf(n).getContentTitle().toString());
	}
}
