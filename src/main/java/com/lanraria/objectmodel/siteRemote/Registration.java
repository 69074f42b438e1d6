/*
 * Handles device registration with the remote site over RPC. It hands the work to an injected
 * registration service and reports each outcome to a script callback. Register and unregister are
 * asynchronous: each takes a callback ID, and when the service completes, the outcome is converted
 * to JSON and sent back through the object model under that ID. A successful registration starts
 * the background site remote service, while an unregistration stops it whatever the outcome. The
 * remaining calls pass straight through to the service.
 */
package com.lanraria.objectmodel.siteRemote;

import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.RegistrationError;
import com.lanraria.siteremote.RegistrationInfo;
import com.lanraria.siteremote.SiteRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("siteRemote.registration")
public class Registration {
	private final ActivityProvider activityProvider;
	private final com.lanraria.siteremote.Registration registration;
	private final ObjectModel objectModel;

	@Inject
	public Registration(com.lanraria.siteremote.Registration registration,
			ObjectModel objectModel, ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
		this.registration = registration;
		this.objectModel = objectModel;
	}

	public void register(ConnectionInfo connectionInfo,
			RegistrationInfo registrationInfo, boolean replace,
			final int callbackID) {

		// With replace true, a machine that is already present is replaced. With replace false,
		// the service is told to return an error instead.
		com.lanraria.siteremote.Registration.AddMachineBehaviour addMachineBehaviour = replace ? com.lanraria.siteremote.Registration.AddMachineBehaviour.ReplaceMachine
				: com.lanraria.siteremote.Registration.AddMachineBehaviour.ReturnError;
		registration
				.register(
						connectionInfo,
						registrationInfo,
						addMachineBehaviour,
						new com.lanraria.siteremote.Registration.SendRegistrationCallable() {
							@Override
							public void completed(RegistrationError error,
									String token, String guid) {
								// The service is started only when registration succeeded. The
								// callback is sent in either case, with a null error on success.
								if (error == null) {
									Intent intent = new Intent(activityProvider.getActivity(), SiteRemoteService.class);
									activityProvider.getActivity().startService(intent);
								}
								// The callback gets its arguments in this order: null, the error
								// as JSON (or null), the token and the guid.
								objectModel.sendCallback(callbackID, null, convertToJson(error), token, guid);
							}
						});
	}

	/**
	 * A null error maps to null, so success sends a null error argument. If a put fails, the
	 * partly filled object is still returned.
	 */
	private JSONObject convertToJson(com.lanraria.siteremote.RegistrationError error) {
		if (error == null)
			return null;
		
		JSONObject json = new JSONObject();
		try {
			json.put("code", error.code);
			json.put("detail", error.detail);
			json.put("message", error.message);
		} catch(JSONException e) {
			Log.wtf("Registration", "Error converting error object to JSON.");
		}
		return json;
	}

	public void unregister(final ConnectionInfo connectionInfo,
			final int callbackID) {
		registration
				.unregister(
						connectionInfo,
						new com.lanraria.siteremote.Registration.SendUnregistrationCallable() {
							@Override
							public void completed(
									RegistrationError registrationError) {
								// Stops the service even when unregistration reported an error,
								// before the callback is sent.
								Intent intent = new Intent(activityProvider.getActivity(), SiteRemoteService.class);
								activityProvider.getActivity().stopService(intent);

								objectModel.sendCallback(callbackID, null, convertToJson(registrationError));
							}
						});
	}

	public void deleteRegistrationInfo() {
		registration.deleteRegistrationInfo();
	}

	public Boolean isRegistered() {
		return registration.isRegistered();
	}

	public ConnectionInfo getConnectionInfo() {
		return registration.getConnectionInfo();
	}
}
