/*
 * Keeps one server per JVM in the system properties, so code loaded by different class loaders
 * still finds the same instance. url starts it on the first call and publishes its address as
 * driverservice.url; later calls reset it to its seed data. Its methods are reached by name
 * through ask and call. post sends form bodies to it directly, login signs a driver in and stores
 * the reply as the app does, and await drains the main looper while replies arrive from other
 * threads.
 */
package com.evbevex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One driver-service stand-in (stubs/driverservice) per JVM: NetWorkUtil.URL is read once, from
 * the system property driverservice.url, so every test shares the server, put back to its seed.
 */
public class TestServer {

	/**
	 * Key under which the server object itself is stored in the JVM-wide properties.
	 */
	private static final String KEY = "driverservice.instance";

	/** Starts the server once, sets driverservice.url and puts the server back to its seed. */
	public static synchronized String url() {
		try {
			Object server = System.getProperties().get(KEY);
			if (server == null) {
				// The data directory can be changed with the driverservice.dir property; a
				// relative path resolves against the working directory.
				String dir = System.getProperty("driverservice.dir", "stubs/driverservice");
				server = driverservice.DriverService.start(new File(dir));
				System.getProperties().put(KEY, server);
				// Set only once, so the address stays the same for the whole JVM.
				System.setProperty("driverservice.url", (String) call(server, "url"));
			} else {
				// Later calls keep the address and only put the data back, so each test starts
				// from the same seed.
				call(server, "reset");
			}
			return System.getProperty("driverservice.url");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The check word the server last sent to the phone, as its SMS would tell the driver. */
	public static String checkword(String phone) {
		return ask("checkword", phone);
	}

	/** The order's state on the server, -1 if unknown. */
	public static int orderState(String orderCode) {
		// The explicit type argument casts the reflective result to Integer, which is then
		// unboxed, so a null reply would throw here.
		return TestServer.<Integer> ask("orderState", orderCode);
	}

	/** The cost entries the server keeps for the order. */
	public static List<Map<String, String>> costs(String orderCode) {
		return ask("costs", orderCode);
	}

	/** The route points the server keeps for the order. */
	public static List<double[]> points(String orderCode) {
		return ask("points", orderCode);
	}

	@SuppressWarnings("unchecked")
	private static <T> T ask(String name, String arg) {
		try {
			Object server = System.getProperties().get(KEY);
			// Requires url to have run first. Otherwise the server is null and the call fails with
			// a wrapped exception.
			return (T) server.getClass().getMethod(name, String.class).invoke(server, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the server may come from another class loader (Robolectric's), so it is called by name
	private static Object call(Object server, String name) throws Exception {
		return server.getClass().getMethod(name).invoke(server);
	}

	/** Runs the main looper until the condition holds (replies come from the network threads). */
	public static void await(BooleanSupplier condition) {
		// A ten-second wall-clock limit. Each round idles the looper, checks the condition, then
		// sleeps 10 ms so network threads can deliver.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** POSTs a form to the running server and returns the reply's text. */
	public static String post(String path, String body) {
		try {
			// setDoOutput turns the request into a POST. The body goes out as given, not
			// URL-encoded, so values must not contain & or =.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("driverservice.url") + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					b.write(buf, 0, n);
				}
				// The reply is always decoded as UTF-8.
				return new String(b.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A fresh server and the driver logged in, as LoginPasswordFragment leaves it. */
	public static void login(String phone, String password) {
		// Resets the server first, so the login runs against the seed data.
		url();
		try {
			// Stores the reply the way the app stores a real login, so screens opened later find a
			// driver signed in.
			CarRentalDriverApplication.saveUserInfo(new JsonUtil(post(
					"/user/driveruser/loginByPassword", "phoneNum=" + phone + "&password=" + password)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
