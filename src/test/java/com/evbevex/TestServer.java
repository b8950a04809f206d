package com.evbevex;

import java.io.File;

/**
 * One driver-service stand-in (stubs/driverservice) per JVM: NetWorkUtil.URL is read once, from
 * the system property driverservice.url, so every test shares the server, put back to its seed.
 */
public class TestServer {

	private static final String KEY = "driverservice.instance";

	/** Starts the server once, sets driverservice.url and puts the server back to its seed. */
	public static synchronized String url() {
		try {
			Object server = System.getProperties().get(KEY);
			if (server == null) {
				String dir = System.getProperty("driverservice.dir", "stubs/driverservice");
				server = driverservice.DriverService.start(new File(dir));
				System.getProperties().put(KEY, server);
				System.setProperty("driverservice.url", (String) call(server, "url"));
			} else {
				call(server, "reset");
			}
			return System.getProperty("driverservice.url");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The check word the server last sent to the phone, as its SMS would tell the driver. */
	public static String checkword(String phone) {
		try {
			return (String) System.getProperties().get(KEY).getClass()
					.getMethod("checkword", String.class).invoke(System.getProperties().get(KEY), phone);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the server may come from another class loader (Robolectric's), so it is called by name
	private static Object call(Object server, String name) throws Exception {
		return server.getClass().getMethod(name).invoke(server);
	}
}
