/*
 * Per-launch settings for one app, merged with its manifest at construction. Non-immersive is on
 * if either the caller or the manifest asks for it. A null or empty engine falls back to the
 * manifest's engine.
 */
package com.lanraria.apps;

public class AppConfig {
    private String config;
    private String mode;
    private boolean nonImmersive;
    private String engine;

    public AppConfig(String config, String mode, AppInfo appInfo, boolean nonImmersive, String engine) {
        this.config = config;
        this.mode = mode;
        this.nonImmersive = nonImmersive || appInfo.nonImmersive;
        this.engine = org.apache.commons.lang3.StringUtils.defaultIfEmpty(engine, appInfo.engine);
    }

    public String getConfig() {
        return config;
    }

    public String getMode() {
        return mode;
    }

    public boolean isNonImmersive() {
        return nonImmersive;
    }

    public String getEngine() {
        return engine;
    }
}
