/*
 * Guice module installed in each App's child injector. It provides that App and its config and
 * binds ViewManager as a singleton within that injector, so each App gets its own.
 */
package com.lanraria.apps;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanraria.ui.view.ViewManager;

public class AppModule implements Module {
    App app;

    public AppModule(App app) {
        this.app = app;
    }

    @Provides
    public App getApp()
    {
        return app;
    }

    @Provides
    public AppConfig getAppConfig()
    {
        return app.getConfig();
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(ViewManager.class).in(Singleton.class);
    }
}
