package com.gardalio.mobile.android;

import com.gardalio.stubs.AndroidKeyStoreProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The app as every test starts it (robolectric.properties): Robolectric makes a new application for
 * each test but keeps the classes' static singletons, so they are dropped first, as on a fresh
 * process; the local web service and the keystore stand-ins are up before the app's start-up runs.
 */
public class TestApplication extends WSApplication {
	@Override
	public void onCreate() {
		TestSetup.start();
		AndroidKeyStoreProvider.clearKeys();
		try {
			drop("com.gardalio.mobile.android.database.DatabaseAccessObject", "dao");
			drop("com.gardalio.mobile.android.bizdata.AccountManager", "instance");
			drop("com.gardalio.mobile.android.bizdata.CreditCardStore", "instance");
			drop("com.gardalio.mobile.android.webservice.ServerConfig", "instance");
			drop("com.gardalio.mobile.android.tracking.TrackingManager", "instance");
			drop("com.gardalio.ui.view.ScriptInjector", "instance");
			Class<?> pins = Class.forName("com.gardalio.mobile.android.security.PinSecurityManager");
			Constructor<?> c = pins.getDeclaredConstructor();
			c.setAccessible(true);
			Field f = pins.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, c.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	private static void drop(String cls, String field) throws ReflectiveOperationException {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
