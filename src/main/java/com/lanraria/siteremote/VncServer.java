package com.lanraria.siteremote;

import com.lanraria.core.ShellExecutor;
import com.lanraria.core.ShellExecutor.CommandResult;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.events.EventBuses;
import com.lanraria.events.VncSessionEvent;
import com.lanraria.files.FileUtils;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Handles the "startVncSession" RPC by launching the bundled VNC server binary against a repeater.
 * The availability flag and the password are shared through the blackboard.
 */
public class VncServer {
  private static Logger LOG = Logger.getLogger("SiteRemote Client");
  private static String Abc =
    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private String password;
  private JobRequestHandler startVncJobHandler;
  private boolean vncAvailable = false;
  private LanraRiaApplication context;
  private BlackboardManagerInterface blackboardManager;
  private XmppRpc rpc;
  private String host;

  public VncServer(LanraRiaApplication context,
                   BlackboardManagerInterface blackboardMananger, XmppRpc rpc, String host) {
    this.context = context;
    this.blackboardManager = blackboardMananger;
    this.rpc = rpc;
    this.host = host;
    initVnc();
  }


  private void execShell(final String commandLine) throws Exception {
    ShellExecutor executor = new ShellExecutor(context);
    CommandResult res =
      executor.execute(true, Duration.millis(5 * 1000), commandLine);

    if (!res.waitForStart(5 * 1000))
      throw new Exception("Starting of SHELL timed out.");
    if (!res.waitForCompletion(5 * 1000))
      throw new Exception("Execution of SHELL timed out.");
    if (res.hasFailed()) throw new Exception("Starting of SHELL failed.");
  }

  private boolean prepareVnc() {
    Duration expirationAge = Duration.standardDays(180);
    // Stored entries expiring within 120 days (180 - 60) are rewritten. A password set with a
    // 180-day lifetime is therefore reused for at most about 60 days.
    DateTime minExpirationDate = DateTime.now()
            .plus(Duration.standardDays(expirationAge.getStandardDays() - 60));
    BlackboardInterface blackboard = blackboardManager.Get(null);
    // This is always true here, so availability depends only on isVncDisabled().
    boolean rooted = true;

    try {
      vncAvailable = rooted && !context.isVncDisabled();
      Ref<Expirable> value = new Ref<Expirable>();

      // The flag is rewritten when it is missing, close to expiry or different from the current
      // state. A stored value that is not a Boolean throws, and the catch below then turns VNC
      // off.
      if (!blackboard.TryGet("CtS.VNC.Server.Available", value) ||
        value.get().ExpirationTime.isBefore(minExpirationDate) ||
        ((Boolean) value.get().Value).booleanValue() != vncAvailable) {
          LOG.debug("Setting 'CtS.VNC.Server.Available' to " +
            vncAvailable);
          blackboard.SetValue ("CtS.VNC.Server.Available", vncAvailable);
        }
      if (vncAvailable) {
        // The stored password is reused only while it has more than 120 days left. Otherwise a new
        // one is made and stored with the full 180-day age.
        if (blackboard.TryGet ("CtS.VNC.Server.Password", value) &&
            !value.get().ExpirationTime.isBefore(minExpirationDate))
          password = (String) value.get().Value;
        else {
          password = GeneratePassword(8);
          LOG.debug("Setting 'CtS.VNC.Server.Password'.");
          blackboard.Set("CtS.VNC.Server.Password", password,
                    expirationAge);
        }
        blackboard.CmpNSetValue("CtS.VNC.Server.MaintenanceModeOnStart",
                              false);
        LOG.info("Service: Setting VNC server password.");
        importBinary();
      }
    } catch (Exception ex) {
      LOG.error("Service: Exception on prepare VNC parameters.", ex);
      // Any failure, including copying the binary, leaves VNC unavailable for this instance.
      vncAvailable = false;
    }
    blackboard.Close();
    return vncAvailable;
  }

  private void importBinary() throws IOException {
    File target = getVncServerFilePath();
    // The asset is copied only once, and a file already at the target is kept as is.
    if (!target.exists()){
      InputStream src = context.getAssets().open("vnc/androidvncserver");
      FileUtils.copyStreamToFile(src, target);
    }
  }

  private void initVnc() {
    // The handler below is registered whatever prepareVnc returned.
    if (!prepareVnc()) LOG.info("VNC deactivated.");

    int machineId, port;
    BlackboardInterface blackboard = blackboardManager.Get(null);
    try {
      machineId =
              (Integer) blackboard.GetNValue("StC.MachineInfo.Id");
      port = (Integer) blackboard.GetNValue("StC.VNC.Repeater.ServerPort");
    } catch (Exception e) {
      LOG.debug("Service: failed to get VNC settings.");
      // With either setting missing, no handler is registered and Close() has nothing to remove.
      return;
    }
    blackboard.Close();

    startVncJobHandler = new JobRequestHandler(rpc, new Runnable() {
      public void run() {
        Log.logFacility(Log.Facility.siteRemoteClient, 6000, "Starting VNC session.");
        LOG.info("Start Vnc session.");

        final String app = getVncServerFilePath().getAbsolutePath();
        try {
          // A chmod failure is only logged, and the launch is still attempted.
          execShell("chmod 0755 " + app);
        } catch (Exception ex) {
          LOG.info("Failed to set file permissions. Exception: " +
            ex.getMessage());
        }

        // For example, machine id 42 and port 5500 give "<path> -p "<password>" -i ID:42 -R
        // <host>:5500".
        String commandLine = app + " -p \"" + password +
          "\" -i ID:" + machineId + " -R " +
          host + ":" + port;
        ShellExecutor executor = new ShellExecutor(context);
        CommandResult res = executor.execute(true, Duration.millis(15 * 1000), commandLine);
        try {
          res.waitForStart(15 * 1000);
          // The session event is posted only when the shell did not report failure. The boolean
          // from waitForStart is not checked.
          if (!res.hasFailed())
            EventBuses.post(new VncSessionEvent(VncServer.this));
          LOG.debug("Start VNC handler: started shell. " +
            (res.hasFailed() ? "Failed." : "Success"));
        } catch (InterruptedException e) {
        }
      }
    });
    rpc.AddRequestListener("startVncSession", startVncJobHandler);
  }

  private File getVncServerFilePath(){
    return new File(context.getFilesDir(), "androidvncserver");
  }

  public void Close() {
    if (startVncJobHandler != null)
      rpc.RemoveRequestListener("startVncSession");
    startVncJobHandler = null;
  }

  /**
   * Accepts 1 to 128 characters, each drawn uniformly from the 62 characters of Abc. Eight
   * characters give about 47.6 bits (8 × log2 62).
   */
  private static String GeneratePassword(int charCount) {
    if (charCount < 1 || charCount > 128)
      throw new IllegalArgumentException (
          "Char count must be between 0 and 128");

    SecureRandom rand = new SecureRandom();
    char[] pwd = new char[charCount];
    for (int i = 0; i < charCount; i++) {
      int randomNum = rand.nextInt (Abc.length());
      pwd [i] = Abc.charAt (randomNum);
    }
    return new String (pwd);
  }

}
