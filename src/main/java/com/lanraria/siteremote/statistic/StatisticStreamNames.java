/*
 * Builds the dotted stream names that StatisticManager uses as keys for its stream definitions.
 * Per-application names are "Application." + app name + suffix, and one fixed name covers the
 * system.
 */
package com.lanraria.siteremote.statistic;

public class StatisticStreamNames {
    private static final String AppPrefix = "Application.";
    private static final String Running = ".Running";
    private static final String Usage =  ".Usage";
    private static final String Sessions =".Sessions";
    private static final String Sales = ".Sales";
    private static final String Crashes = ".Crashes";
    private static final String Navigations = ".Navigations";
    public static final String SystemRunning = "System.Running";

    public static String GetAppRunning(String appName){
        return AppPrefix + appName + Running;
    }
    public static String GetAppUsage(String appName){
        return AppPrefix + appName + Usage;
    }
    public static String GetAppSessions(String appName){
        return AppPrefix + appName + Sessions;
    }

    /**
     * Example: GetAppSales("Demo") gives "Application.Demo.Sales". StatisticManager registers no
     * Sales or Crashes stream, so adding data under such a name throws.
     */
    public static String GetAppSales(String appName){
        return AppPrefix + appName + Sales;
    }
    public static String GetAppCrashes(String appName){
        return AppPrefix + appName + Crashes;
    }
    public static String GetAppNavigations(String appName){
        return AppPrefix + appName + Navigations;
    }
}
