package com.lanraria.siteremote;

import org.json.JSONObject;

/**
 * Answers a server request at once and runs its action on a thread of its own, so a long action
 * neither blocks the XMPP connection nor delays the answer.
 */
public class JobRequestHandler implements XmppRpc.RequestListener {

	private final XmppRpc rpc;
	private final Runnable action;

	public JobRequestHandler(XmppRpc rpc, Runnable action) {
		this.rpc = rpc;
		this.action = action;
	}

	/**
	 * @return a response without error and with a null result
	 */
	@Override
	public XmppRpc.Response onRequest(XmppRpc.Request request) {
		new Thread(action, "JobRequestHandler " + request.getMethod()).start();
		return rpc.createResponse(request, JSONObject.NULL, null);
	}
}
