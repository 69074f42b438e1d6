/*
 * Registers and unregisters this device with a remote server over XMPP by sending the JSON-RPC
 * methods "registerMachine" and "unregisterMachine". It keeps the returned guid and token, plus
 * the host and port used, in the "SiteRemote" shared preferences. Each public operation submits a
 * task to the injected executor. The task logs in through connect, builds a request, sends it with
 * XmppRpc and, in a wrapping callback, disconnects before passing the result to the caller. A
 * successful registration writes the preferences, and getConnectionInfo and isRegistered read them
 * back, so registered status depends only on a stored guid.
 */
package com.lanraria.siteremote;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.util.Log;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration {

    /**
     * Tells the server what to do when registering. getCode gives the integer sent as the first
     * registerMachine parameter, so changing the numbers 0, 1 or 2 changes what is sent.
     */
    public enum AddMachineBehaviour {
        AddMachine(0),
        ReplaceMachine(1),
        ReturnError(2);

        private int code;

        private AddMachineBehaviour(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Runs register and unregister tasks, so the blocking connect and login never run on the
     * calling thread.
     */
    private final ExecutorService executorService;
    /**
     * Supplies the Context whose "SiteRemote" preferences hold the registration data.
     */
    private final ContextProvider contextProvider;
    /**
     * Gives the package manager and package name used to read the app version sent on
     * registration.
     */
    private final PackageInfoProvider packageManagerProvider;

    @Inject
    public Registration(ExecutorService executorService, ContextProvider activityProvider, PackageInfoProvider packageManagerProvider) {
        this.executorService = executorService;
        this.contextProvider = activityProvider;
        this.packageManagerProvider = packageManagerProvider;
    }

    /**
     * Returns a logged-in client that the caller owns and must disconnect. If login throws, the
     * finally block disconnects before the exception propagates, so no half-open connection is
     * left behind. Connect failures propagate unchanged.
     */
    private XmppClient connect(String server, int port, String userName, String password) throws XMPPException, IOException, SmackException
    {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        // Smack uses the port only with a host; without one it looks the domain up and takes 5222.
        builder.setServiceName(server).setHost(server).setPort(port);
        // With required, the connection fails if TLS cannot be negotiated instead of falling back
        // to plain text.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnectionConfiguration config = builder.build();
        System.setProperty("smack.debugEnabled", "false");
        // Sets the process-wide Smack reply timeout to 100000 ms (100 seconds). Both RPC sends
        // below read this same value back as their timeout.
        SmackConfiguration.setDefaultPacketReplyTimeout(100000);
        XmppClient client = new XmppClient(config);
        if(client.isConnected()) {
            client.disconnect();
        }
        client.connect();
        // Tracks success so the finally block disconnects only when login did not complete.
        boolean loggedIn = false;
        try {
            client.login(userName, password);
            loggedIn = true;
        } finally {
            if (!loggedIn && client.isConnected()) {
                client.disconnect();
            }
        }

        return client;
    }

    public Boolean isRegistered() {
        return (getConnectionInfo() != null);
    }

    /**
     * Returns null when no guid is stored, which is exactly what isRegistered tests. A missing
     * host or port falls back to a default, with 5222 being the standard XMPP client port. The
     * token may be null. User name and password are not read here.
     */
    public ConnectionInfo getConnectionInfo() {
        SharedPreferences preferences = contextProvider.getContext().getSharedPreferences("SiteRemote", 0);
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.guid = preferences.getString("guid", null);
        if (connectionInfo.guid == null) {
            return null;
        }
        connectionInfo.server = preferences.getString("host", "siteremote.net");
        connectionInfo.token = preferences.getString("token", null);
        connectionInfo.port = preferences.getInt("port", 5222);

        return connectionInfo;
    }
    /**
     * clear removes every key in the preferences file, not only the registration keys. commit
     * writes synchronously, and a false result is only logged.
     */
    public void deleteRegistrationInfo() {
        Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration deleteRegistrationInfo");
        SharedPreferences preferences = contextProvider.getContext().getSharedPreferences("SiteRemote", 0);
        SharedPreferences.Editor editor = preferences.edit();
        boolean result = editor.clear().commit();

        if (!result) {
            android.util.Log.wtf("SiteRemoteRegistration", "Could not clear registration info");
        }
    }

    /**
     * Returns at once while the work runs on the executor. completed then receives either an
     * error, or the token and guid from the server. On success the preferences are written before
     * completed is called.
     */
    public void register(final ConnectionInfo connectionInfo, final RegistrationInfo registrationInfo, final AddMachineBehaviour behaviour, final SendRegistrationCallable completed) {
        Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration register");
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration connecting");
                final XmppClient client;
                final XmppRpc xmppRpc;
                try {
                    client = connect(connectionInfo.server, connectionInfo.port, connectionInfo.userName, connectionInfo.password);
                    xmppRpc = new XmppRpc(client);
                } catch (Throwable e) {
                    Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 1000, "Could not connect to XMPP server. Exception: " + e.getMessage(), e);
                    Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 1000, e.getMessage(), e);
                    // Maps the failure to a code. It is 1 by default. An XMPP error stanza gives
                    // the ordinal of its condition enum. No stanza but a PLAIN SASL failure
                    // message gives 2. For example, a plain IOException yields code 1.
                    int errorCode = 1;
                    if (e instanceof XMPPException.XMPPErrorException) {
                        XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
                        if (xmppError != null) {
                            errorCode = ((XMPPException.XMPPErrorException) e).getXMPPError().getCondition().ordinal();
                        } else if (e.getMessage().contains("SASL authentication failed using mechanism PLAIN")) {
                            errorCode = 2;
                        }
                    }
                    // Connect failures always report detail 0 with null token and guid.
                    completed.completed(new RegistrationError(errorCode, 0, e.getMessage()), null, null);
                    Log.logWarningWithThrowable(Log.Facility.siteRemoteClient, 6000, "Registration connect failed:", e);
                    return;
                }
                Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration connected");

                // The request is built only after login succeeds, because it takes its id from the
                // connected xmppRpc.
                XmppRpc.Request request = createRegisterMachineRequest(behaviour, registrationInfo, xmppRpc);
                sendRegistrationRequest(request, xmppRpc, connectionInfo, new SendRegistrationCallable() {
                    @Override
                    public void completed(RegistrationError error, String token, String guid) {
                        if (error == null) {
                            Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration sendRegistrationRequest callback");
                        } else {
                            Log.logVerbose(Log.Facility.siteRemoteClient, 6000, String.format("Registration sendRegistrationRequest callback error code: %s message: %s detail: %s", error.code, error.message, error.detail));
                        }

                        // Disconnects before notifying the caller, whether the request succeeded
                        // or failed.
                        if(client.isConnected()) {
                            client.disconnect();
                        }

                        completed.completed(error, token, guid);
                    }
                });
            }
        });
    }

    /**
     * Sends the request and turns the reply into a callback: a JSON-object result counts as
     * success, and anything else is an error.
     */
    private void sendRegistrationRequest(XmppRpc.Request request, XmppRpc xmppRpc, final ConnectionInfo connectionInfo, final SendRegistrationCallable callback)
    {
        Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration sendRegistrationRequest");
        xmppRpc.SendRpcRequest(request, SmackConfiguration.getDefaultPacketReplyTimeout(), new XmppRpc.ResponseListener() {
            @Override
            public void onResponse(XmppRpc.Response response) {
                Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration sendRegistrationRequest onResponse");
                Object result = response.getResult();
                // A result that is absent, JSON null or not an object is a failure. For example,
                // an error of {"code":5,"message":"x"} becomes RegistrationError(5, -1, "x"),
                // because missing fields keep -1, -1 or null. With no usable error object, code 0
                // and "Invalid response" are reported.
                if (result == null || result == JSONObject.NULL || !(result instanceof JSONObject)) {

                    Object error = response.getError();

                    if (error != null && error != JSONObject.NULL && error instanceof JSONObject) {
                        int errorCode = -1;
                        int errorData = -1;
                        String errorMessage = null;
                        JSONObject errorJson = (JSONObject)response.getError();
                        errorCode = errorJson.optInt("code", errorCode);
                        errorData = errorJson.optInt("data", errorData);
                        errorMessage = errorJson.optString("message", errorMessage);

                        callback.completed(new RegistrationError(errorCode, errorData, errorMessage), null, null);
                    } else {
                        callback.completed(new RegistrationError(0, 0, "Invalid response"), null, null);
                    }
                    return;
                }

                JSONObject resultJson = (JSONObject) result;
                // optString with a null fallback yields null for a missing key, and that null is
                // saved as is.
                String token = resultJson.optString("token", null);
                String guid = resultJson.optString("guid", null);
                // Saved before the callback, so isRegistered and getConnectionInfo already see the
                // new data when the caller is notified.
                saveRegistrationInfo(token, guid);
                callback.completed(null, token, guid);
            }

            // Stores the host and port that were actually used alongside guid and token, so later
            // calls reconnect to the same server. Other keys in the file are left untouched.
            private void saveRegistrationInfo(String token, String guid) {
                Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration sendRegistrationRequest saveRegistrationInfo");
                SharedPreferences preferences = contextProvider.getContext().getSharedPreferences("SiteRemote", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("guid", guid);
                editor.putString("token", token);
                editor.putString("host", connectionInfo.server);
                editor.putInt("port", connectionInfo.port);
                boolean result = editor.commit();

                if (!result) {
                    android.util.Log.wtf("SiteRemoteRegistration", "Could not save registration info");
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration sendRegistrationRequest onError");
                // Transport failures such as a reply timeout map to code 0 with the exception's
                // message.
                callback.completed(new RegistrationError(0, 0, ex.getMessage()), null, null);
            }
        });
    }

    /**
     * Takes the request id from xmppRpc and the parameters from getParams.
     */
    private XmppRpc.Request createRegisterMachineRequest(AddMachineBehaviour behaviour, RegistrationInfo registrationInfo, XmppRpc xmppRpc) {
        XmppRpc.Request r = new XmppRpc.Request();
        r.setId(xmppRpc.getId());
        r.setMethod("registerMachine");
        r.setParams(getParams(behaviour, registrationInfo));

        return r;
    }

    /**
     * Builds the positional registerMachine parameters in this order: behaviour code, display
     * name, location object, time zone ID, notes, app version, and finally a fixed number.
     */
    private JSONArray getParams(AddMachineBehaviour behaviour, RegistrationInfo registrationInfo) {
        JSONArray params = new JSONArray();
        params.put(behaviour.getCode());
        params.put(registrationInfo.displayName);
        JSONObject location = new JSONObject();
        try {
            location.put("street1", registrationInfo.street1);
            location.put("street2", registrationInfo.street2);
            location.put("postalCode", registrationInfo.postalCode);
            location.put("city", registrationInfo.city);
            location.put("state", registrationInfo.state);
            location.put("country", registrationInfo.country);
        } catch (JSONException e) {
            // On a JSON failure, the location slot is still appended as null, so the later
            // parameters keep their positions.
            location = null;
        } finally {
            params.put(location);
        }

        PackageManager manager = packageManagerProvider.getPackageManager2();
        // Stays empty if the package is not found, and the empty string is then sent.
        String kioskVersion = "";
        try {
            PackageInfo i = manager.getPackageInfo(packageManagerProvider.getPackageName2(), 0);

            kioskVersion = i.versionName;
            // Version names of the form "<version> build <build> (<tag>)" are reduced to the leading version
            Pattern pattern = Pattern.compile("(\\S+)\\s+build\\s+(\\S+)\\s+\\((\\S+)\\).*");
            // For example, "4.1.0 build 812 (beta)" matches and yields "4.1.0". A bare "4.1.0"
            // does not match and is sent whole.
            Matcher m = pattern.matcher(i.versionName);
            if(m.matches())
            {
                kioskVersion = m.group(1);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Sends the device's default zone ID, such as "Europe/Berlin".
        params.put(TimeZone.getDefault().getID());
        params.put(registrationInfo.notes);
        params.put(kioskVersion);
        params.put(2099167);
        return params;
    }

    /**
     * Follows the same flow as register, but sends the guid and token stored in connectionInfo and
     * clears local preferences afterwards when allowed.
     */
    public void unregister(final ConnectionInfo connectionInfo, final SendUnregistrationCallable completed) {
        Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration unregister");
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration unregister connect");
                final XmppClient client;
                final XmppRpc xmppRpc;
                try {
                    client = connect(connectionInfo.server, connectionInfo.port, connectionInfo.userName, connectionInfo.password);
                    xmppRpc = new XmppRpc(client);
                } catch (Throwable e) {
                    Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 1000, "Could not connect to XMPP server. Exception: " + e.getMessage(), e);
                    Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 1000, e.getMessage(), e);
                    // Uses the same error code mapping as register, so callers see identical codes
                    // for connect failures.
                    int errorCode = 1;
                    if (e instanceof XMPPException.XMPPErrorException) {
                        XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
                        if (xmppError != null) {
                            errorCode = xmppError.getCondition().ordinal();
                        } else if (e.getMessage().contains("SASL authentication failed using mechanism PLAIN")) {
                            errorCode = 2;
                        }
                    }
                    Log.logErrorWithThrowable(Log.Facility.siteRemoteClient, 6000, "Registration unregister connect failed", e);
                    completed.completed(new RegistrationError(errorCode, 0, e.getMessage()));
                    return;
                }

                XmppRpc.Request request = createUnregisterMachineRequest(connectionInfo.token, connectionInfo.guid, xmppRpc);
                sendUnregistrationRequest(request, xmppRpc, new SendUnregistrationCallable() {
                    @Override
                    public void completed(RegistrationError error) {
                        if (error == null) {
                            Log.logVerbose(Log.Facility.siteRemoteClient, 6000, "Registration unregister sendUnregistrationRequest callback");
                        } else {
                            Log.logVerbose(Log.Facility.siteRemoteClient, 6000, String.format("Registration unregister sendUnregistrationRequest callback error code: %s message: %s detail: %s", error.code, error.message, error.detail));
                        }

                        // Disconnects before the preferences are cleared and before the caller is
                        // notified.
                        if(client.isConnected()) {
                            client.disconnect();
                        }
                        // Local registration data is also dropped when the server reports error code 5
                        if( error == null || error.code == 5) {
                            deleteRegistrationInfo();
                        }
                        completed.completed(error);
                    }
                });
            }
        });
    }

    /**
     * Unlike registration, any reply without an error object counts as success, and the result
     * field is never examined.
     */
    private void sendUnregistrationRequest(XmppRpc.Request request, XmppRpc xmppRpc, final SendUnregistrationCallable callback)
    {
        xmppRpc.SendRpcRequest(request, SmackConfiguration.getDefaultPacketReplyTimeout(), new XmppRpc.ResponseListener() {
            @Override
            public void onResponse(XmppRpc.Response response) {
                RegistrationError regError = null;
                Object error = response.getError();
                if (error != null && error != JSONObject.NULL && error instanceof JSONObject) {
                    JSONObject e = (JSONObject) error;
                    // Starts from -1, -1 and null so missing fields keep those values. For
                    // example, {"code":5} yields code 5, detail -1 and message null, which makes
                    // unregister clear local data.
                    regError = new RegistrationError(-1, -1, null);
                    regError.code = e.optInt("code", regError.code);
                    regError.detail = e.optInt("data", regError.detail);
                    regError.message = e.optString("message", regError.message);
                }

                callback.completed(regError);
            }

            @Override
            public void onError(Exception ex) {
                // Transport failures report code 0 with the exception's message.
                callback.completed(new RegistrationError(0, 0, ex.getMessage()));
            }
        });
    }

    /**
     * Sends the parameters as guid first, then token.
     */
    private XmppRpc.Request createUnregisterMachineRequest(String token, String guid, XmppRpc xmppRpc) {
        XmppRpc.Request r = new XmppRpc.Request();
        r.setId(xmppRpc.getId());
        r.setMethod("unregisterMachine");
        JSONArray params = new JSONArray();
        params.put(guid);
        params.put(token);
        r.setParams(params);
        return r;
    }

    /**
     * Receives either an error with null token and guid, or a null error with the server's values.
     */
    public interface SendRegistrationCallable {
        void completed(RegistrationError error, String token, String guid);
    }

    /**
     * A null error means the reply carried no error object.
     */
    public interface SendUnregistrationCallable {
        void completed(RegistrationError error);
    }
}
