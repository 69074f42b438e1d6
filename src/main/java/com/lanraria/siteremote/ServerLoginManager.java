/*
 * Repeatedly calls the XMPP client's loginService on a shared scheduler while the client is
 * authenticated. Each check runs after twice the current interval, and each scheduling raises the
 * interval by 20% until it exceeds 30 minutes; a check that finds the client unauthenticated
 * resets it to the 30-second default. checkLoginIn replaces the interval and restarts the cycle,
 * and close stops it.
 */
package com.lanraria.siteremote;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class ServerLoginManager {
  private static Logger Log = Logger.getLogger("SiteRemote Client");
  private static final Duration defaultLoginCheckInterval = new Duration(30000);
  private Duration loginInterval = defaultLoginCheckInterval;
  private ScheduledFuture<?> scheduledEvent;

  private ScheduledThreadPoolExecutor scheduler;
  private boolean disposed = false;
  private XmppClient xmppClient;

  public ServerLoginManager(XmppClient xmppClient, ScheduledThreadPoolExecutor scheduler) {
    this.scheduler = scheduler;
    this.xmppClient = xmppClient;
    scheduleLoginCheck();
  }

  public synchronized void checkLoginIn(Duration interval) {
    if (interval.getMillis() == 0) {
      throw new IllegalArgumentException();
    }
    loginInterval = interval;
    scheduleLoginCheck();
  }

  /**
   * Replaces any pending check with a new one. Example: from the default 30 s, the first check
   * fires after 60 s and the interval becomes 36 s, so the next fires after 72 s.
   */
  private synchronized void scheduleLoginCheck() {
    if (disposed) {
      return;
    }

    if (scheduledEvent != null && !scheduledEvent.isDone()) {
      scheduledEvent.cancel(false);
    }

    scheduledEvent = scheduler.schedule(new Runnable() {
      @Override
      public void run() {

        boolean needCheckLogin = !disposed && xmppClient.isAuthenticated();
        Log.info("ServerLoginManager: check login needed (" + Boolean.toString(needCheckLogin) + ").");

        if (needCheckLogin) {
          try {
            xmppClient.loginService();
          } catch (Throwable ex) {
            Log.trace("ServerLoginManager: login failed. Exception: " + ex.getMessage(), ex);
          }
        } else
          synchronized (ServerLoginManager.this) {
            loginInterval = defaultLoginCheckInterval;
          }

        // Rescheduling from inside the task keeps the cycle going, and scheduleLoginCheck also
        // returns at once after close.
        if (!disposed)
          scheduleLoginCheck();
      }
    }, loginInterval.getMillis() * 2, TimeUnit.MILLISECONDS);

    Log.info("ServerLoginManager: check login in " + Long.toString(loginInterval.getMillis() * 2 / 1000) + " sec.");
    loginInterval = loginInterval.getStandardMinutes() > 30 ? loginInterval : new Duration((long) (loginInterval.getMillis() * 1.2));
  }

  /**
   * cancel(false) lets a check that is already running finish, but it will not reschedule because
   * disposed is set.
   */
  public synchronized void close() {
    disposed = true;

    if (scheduledEvent != null && !scheduledEvent.isDone()) {
      scheduledEvent.cancel(false);
    }
  }
}
