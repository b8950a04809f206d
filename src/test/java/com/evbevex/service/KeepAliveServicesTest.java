package com.evbevex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.net.*;
import android.os.*;

import com.baidu.android.pushservice.PushConstants;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.R;
import com.evbevex.push.Push;

import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** CRMService and PushRecvService keep each other and the push work alive. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServicesTest {

	private Application app;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void crmServiceBindsPushRecvServiceAndBindsAgainWhenItIsDestroyed() throws Exception {
		ServiceController<PushRecvService> push = Robolectric.buildService(PushRecvService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushRecvService.class),
				push.get().onBind(null));
		ServiceController<CRMService> crm = Robolectric.buildService(CRMService.class).create().startCommand(0, 1);
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		push.destroy();
		idle();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

		// clients of CRMService: code 1 adds, 2 removes, and those left get code 3 when it goes
		List<Integer> kept = new ArrayList<>(), removed = new ArrayList<>();
		Messenger a = client(kept), b = client(removed), in = new Messenger(crm.get().onBind(null));
		send(in, 1, a);
		send(in, 1, b);
		send(in, 2, b);
		idle();
		crm.destroy();
		idle();
		assertEquals(Collections.singletonList(3), kept);
		assertEquals(Collections.emptyList(), removed);
	}

	@Test
	public void newOrderAlertIsPlayed() {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.push_alert);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(2000, 0));
		Push.newOrder("NW01");
		Robolectric.buildService(PushRecvService.class, Push.started(PushRecvService.class)).create().startCommand(0, 1);
		idle();
		assertEquals(sound, shadowOf(players.get(0)).getSourceUri());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void eachAlertPlaysItsOwnSoundAndReleasesItsOwnPlayer() {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// a second sound id: the app ships one, a start may ask for any
		int[] ids = {R.raw.push_alert, R.raw.push_alert + 1};
		Uri[] sounds = new Uri[2];
		for (int i = 0; i < 2; i++) {
			sounds[i] = Uri.parse("android.resource://" + app.getPackageName() + "/" + ids[i]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sounds[i]),
					new ShadowMediaPlayer.MediaInfo(1000 + 2000 * i, 100));
		}
		// the second alert comes while the first is still preparing
		ServiceController<PushRecvService> push = Robolectric.buildService(PushRecvService.class).create();
		for (int id : ids) {
			push.withIntent(new Intent(app, PushRecvService.class).putExtra("push_alert", id)).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < 2; i++) {
			assertEquals(sounds[i], shadowOf(players.get(i)).getSourceUri());
			assertTrue(players.get(i).isPlaying());
		}
		// the first ends: its own player is released, the second plays on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());
	}

	@Test
	public void minuteTickRestartsPushWorkAndCarRentalServiceWhenGone() {
		Robolectric.buildService(PushRecvService.class).create();
		Robolectric.buildService(CarRentalService.class).create();
		Push.started(Void.class);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		TestServer.await(() -> CarRentalDriverApplication.user.isAddedPushInfo());
		assertNotNull(Push.started(CarRentalService.class));

		// the push process and CarRentalService running: nothing to restart
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":bdservice_v1", 2, null)));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CarRentalService.class);
		shadowOf(am).setServices(Collections.singletonList(running));
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PushConstants.ACTION_RECEIVE.equals(i.getAction())));
	}

	private static Messenger client(List<Integer> got) {
		return new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.what)));
	}

	private static void send(Messenger to, int what, Messenger replyTo) throws Exception {
		Message m = Message.obtain(null, what);
		m.replyTo = replyTo;
		to.send(m);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
