package com.lanraria.siteremote;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.commands.provider.AdHocCommandDataProvider;

/**
 * XMPP connection that matches incoming IQ result and error stanzas to pending requests by stanza
 * id, with an optional timeout per request.
 */
public class XmppClient extends XMPPTCPConnection {
    private static Logger Log = Logger.getLogger("SiteRemote Client");

    private ConcurrentHashMap<String, IqResultListener> resultListeners = new ConcurrentHashMap<String, IqResultListener>();

    private Timer timeoutTimers = new Timer(true);

    public XmppClient(XMPPTCPConnectionConfiguration config) {
        super(config);

        // ProviderManager registrations are static, so they apply to every connection and are
        // repeated for each instance.
        ProviderManager.addIQProvider("query", "urn:xmpp:siteremote:machine:0", new IqProvider());
        ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new IqProvider());
        ProviderManager.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());

        addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Stanza packet) {
                String id = packet.getPacketID();
                // remove() makes each listener fire at most once. A reply arriving after its
                // timeout finds no listener and is dropped.
                IqResultListener l = resultListeners.remove(id);
                if (l != null) {
                    try {
                        l.onResult((IQ)packet);
                    } catch (Exception e) {
                        Log.error("Exception in RPC result listener", e);
                    }
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Stanza packet) {
                if (packet instanceof IQ) {
                    IQ.Type t = ((IQ) packet).getType();
                    return (t == IQ.Type.result || t == IQ.Type.error);
                }
                return false;
            }
        });
    }

    /**
     * onResult receives IQs of type result and of type error. onError is called for send failures
     * and timeouts. With no timeout and no reply, neither is called.
     */
    public interface IqResultListener {
        void onResult(IQ result);
        void onError(Exception error);
    }

    public void sendIq(final IQ request, long timeout, IqResultListener listener) {

        final String id = request.getStanzaId();

        try {
            // The listener is registered before sending so that a fast reply can find it. A
            // duplicate id replaces the earlier listener.
            resultListeners.put(id, listener);
            // The timeout is in milliseconds. Zero or less means waiting indefinitely.
            if (timeout > 0) {
                timeoutTimers.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        IqResultListener l = resultListeners.remove(id);
                        if (l != null)
                            l.onError(new TimeoutException());
                    }
                }, timeout);
            }
            sendStanza(request);
        } catch (Exception e) {
            // After a send failure the pending timer still fires, but it finds no listener.
            resultListeners.remove(id);
            listener.onError(e);
        }
    }

    public void sendResponse(IQ response) {
        try {
            // When the connection is down, the response is silently dropped.
            sendStanza(response);
        } catch (SmackException.NotConnectedException e) {
            //ignore
        }
    }

    public String getSiteRemoteServiceJid() {
        return String.format("siteremote.%s", getServiceName());
    }

    public void loginService() {
        Presence p = new Presence(Presence.Type.available);
        p.setStanzaId(null);
        p.setTo(getSiteRemoteServiceJid());
        try {
            sendStanza(p);
        } catch (SmackException.NotConnectedException e) {
            //ignore
        }

    }

    public void logoutService() {
        Presence p = new Presence(Presence.Type.unavailable);
        p.setStanzaId(null);
        p.setTo(getSiteRemoteServiceJid());
        try {
            sendStanza(p);
        } catch (SmackException.NotConnectedException e) {
            //ignore
        }
    }


    private String username;
    private String password;
    private String resource;
    void setLoginInfo(String username, String password, String resource){
        this.username = username;
        this.password = password;
        this.resource = resource;
    }

    @Override
    public void login()  throws SmackException, XMPPException, IOException {
        try {
            login(username, password, resource);
        } catch (SmackException|XMPPException|IOException e) {
            Log.debug("Login failed. Exception: " + e.getMessage(), e);
            throw e;
        }
    }
}
