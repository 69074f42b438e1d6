package com.lanraria.siteremote;

import com.lanraria.siteremote.jobs.Command;
import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ICommandConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends commands as JSON-RPC requests over the XMPP connection and waits for each answer.
 */
public class XmppCommandConnection implements ICommandConnection {

	private final XmppRpc rpc;
	private final long timeoutMs;

	public XmppCommandConnection(XmppRpc rpc, long timeoutMs) {
		this.rpc = rpc;
		this.timeoutMs = timeoutMs;
	}

	@Override
	public boolean sendCommand(Command command) throws CommandException {
		XmppRpc.Request request = new XmppRpc.Request();
		request.setId(rpc.getId());
		request.setMethod(command.getName());
		request.setParams(command.getData());

		final CountDownLatch answered = new CountDownLatch(1);
		final XmppRpc.Response[] response = new XmppRpc.Response[1];
		final Exception[] failure = new Exception[1];
		rpc.SendRpcRequest(request, timeoutMs, new XmppRpc.ResponseListener() {
			@Override
			public void onResponse(XmppRpc.Response result) {
				response[0] = result;
				answered.countDown();
			}

			@Override
			public void onError(Exception error) {
				failure[0] = error;
				answered.countDown();
			}
		});
		try {
			if (!answered.await(timeoutMs + 1000, TimeUnit.MILLISECONDS))
				failure[0] = new TimeoutException();
		} catch (InterruptedException e) {
			failure[0] = e;
		}
		if (failure[0] != null) {
			command.onError(failure[0]);
			return false;
		}
		command.complete(response[0].getResult(), response[0].getError());
		return true;
	}

	@Override
	public boolean isOpen() {
		return rpc.isOpen();
	}
}
