/*
 * Creates App instances, handing each the injected root injector and the shared UniqueId counter.
 * Each App then builds its own child injector and takes its instance id from that same counter.
 */
package com.lanraria.apps;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.objectmodel.UniqueId;

public class AppFactory {
    final Injector injector;
    final UniqueId uniqueId;

    @Inject
    public AppFactory(Injector injector, UniqueId uniqueId) {
        this.injector = injector;
        this.uniqueId = uniqueId;
    }

    public App create(AppInfo appManifest, AppConfig appConfig) {
        return new App(
                injector,
                uniqueId,
                appManifest,
                appConfig);
    }
}
