/*
 * Configures Guice dependency injection for the app. Named SharedPreferences, the Jackson
 * ObjectMapper, the image loader, the app widget manager and metrics come from provider classes.
 * The data service, background task, permission, paper and file interfaces are bound to concrete
 * implementations. Classes that inject any of these types receive what is bound here.
 */
package com.sytanix;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytanix.config.MetricsProvider;
import com.sytanix.config.ObjectMapperProvider;
import com.sytanix.config.PersistentSharedPreferencesProvider;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.FileProviderImpl;
import com.sytanix.dataservices.IFileProvider;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.dataservices.sql.AccountInfoCacheDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.util.AppWidgetManagerProvider;
import com.sytanix.util.CustomLogger;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.IPaperHelper;
import com.sytanix.util.IPermissionManager;
import com.sytanix.util.ObservableBackgroundTask;
import com.sytanix.util.PaperHelperImpl;
import com.sytanix.util.PermissionManagerImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import roboguice.inject.SharedPreferencesName;
import roboguice.util.Ln;
import roboguice.util.LnInterface;

public class RoboGuiceModules extends AbstractModule {

    @Override
    protected void configure() {

        // Sets the preference file name RoboGuice uses when it injects the default
        // SharedPreferences. The persistent instance on the next line is bound separately under
        // the name persistent.
        bindConstant().annotatedWith(SharedPreferencesName.class).to("com.sytanix.prefs");
        bind(SharedPreferences.class).annotatedWith(Names.named("persistent")).toProvider(PersistentSharedPreferencesProvider.class);
        bind(ObjectMapper.class).toProvider(ObjectMapperProvider.class);
        bind(ImageLoader.class).toProvider(UniversalImageLoaderProvider.class);
        bind(AppWidgetManager.class).toProvider(AppWidgetManagerProvider.class);
        bind(Metrics.class).toProvider(MetricsProvider.class);

        // Injecting AccountInfoDataService yields an AccountInfoCacheDataService.
        bind(AccountInfoDataService.class).to(AccountInfoCacheDataService.class);
        bind(IBackgroundTask.class).to(ObservableBackgroundTask.class);
        bind(IPermissionManager.class).to(PermissionManagerImpl.class);
        bind(IPaperHelper.class).to(PaperHelperImpl.class);
        bind(IFileProvider.class).to(FileProviderImpl.class);

        //Bind the custom logger only if Ln is not already injectable
        if (!isInjectable(Ln.class)) {
            bind(LnInterface.class).to(CustomLogger.class);
            // Static injection fills Ln's static members, so its static logging calls go through
            // CustomLogger.
            requestStaticInjection(Ln.class);
        }
    }
}
