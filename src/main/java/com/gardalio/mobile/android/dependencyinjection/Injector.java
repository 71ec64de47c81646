package com.gardalio.mobile.android.dependencyinjection;

import com.gardalio.mobile.android.browser.InjectableManager;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.interfaces.AppConfig;
import com.gardalio.mobile.android.interfaces.DatabaseAccessInterface;
import com.gardalio.mobile.android.interfaces.RsaKeyProvider;
import com.gardalio.mobile.android.interfaces.ScriptInjector;
import com.gardalio.mobile.android.security.RsaKeyManager;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.mobile.android.tracking.TrackingService;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;

/**
 * The app's one Guice injector, built on first use. Objects are made when first asked for, so
 * the database, for one, is only opened once its context is set.
 */
public class Injector
{
	private static com.google.inject.Injector injector;

	public static synchronized com.google.inject.Injector getInjector()
	{
		if (injector == null)
		{
			injector = Guice.createInjector(new AbstractModule()
			{
				@Override
				protected void configure()
				{
					bind(AppConfig.class).to(ServerConfig.class);
					bind(DatabaseAccessInterface.class).to(DatabaseAccessObject.class);
					bind(RsaKeyProvider.class).to(RsaKeyManager.class);
					bind(ScriptInjector.class).to(InjectableManager.class);
					bind(TrackingService.class).to(TrackingManager.class);
				}
			});
		}
		return injector;
	}
}
