package com.lanraria.siteremote;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;

/**
 * JSON-RPC over XMPP IQ. Incoming get and set queries are dispatched by their "method" field.
 * Outgoing requests go out as one query or as a sequence of chunks.
 */
public class XmppRpc {

    private static Logger LOG = Logger.getLogger("SiteRemote Client:RPC");

    private static final String JSON_CHUNKED_NS = "urn:xmpp:siteremote:json-chunked";
    private static final String JSON_NS = "urn:xmpp:siteremote:json";
    /**
     * The limit counts chars of the JSON string, not bytes.
     */
    private static final int MAX_CHUNK_LENGTH = 32 * 1024; // 32 Kb
    private XmppClient xmpp;

    // sequence number for requests, starting at a random value
    private int id;

    /**
     * When true, SendRpcRequest sends a single query. It is set when the server answers a chunk
     * with a cancel error.
     */
    private Boolean jsonChunksNotImplemented;

    private ConcurrentHashMap<String, RequestListener> requestListeners = new ConcurrentHashMap<String, RequestListener>();

    public XmppRpc(XmppClient xmpp) {
        // Starts at a random int. id++ wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
        id = new Random().nextInt();
        this.xmpp = xmpp;
        jsonChunksNotImplemented = true;
        registerXmppPacketListener();
    }

    public Integer getId() {
        return id++;
    }

    public static class Request {
        JSONObject request;

        public Request() {
            request = new JSONObject();
        }

        /**
         * Malformed JSON yields an empty object, so the getters return null instead of throwing.
         */
        public Request(String data) {
            JSONTokener tokener = new JSONTokener(data);
            try {
                request = new JSONObject(tokener);
            } catch (JSONException e) {
                request = new JSONObject();
            }
        }

        public void setMethod(String method) {
            try {
                request.put("method", method);
            } catch (JSONException e) {
                LOG.trace("setMethod failed: Exception - " + e.getMessage(), e);
            }
        }

        public void setId(Object id) {
            try {
                request.put("id", id);
            } catch (JSONException e) {
                LOG.trace("setId failed: Exception - " + e.getMessage(), e);
            }
        }

        public void setParams(JSONArray params) {
            try {
                request.put("params", params);
            } catch (JSONException e) {
                LOG.trace("setParams failed: Exception - " + e.getMessage(), e);
            }
        }

        /**
         * Returns null when the key is absent.
         */
        public String getMethod() {
            String value = null;
            try {
                value = (String)request.get("method");
            } catch (JSONException e) {}
            return value;
        }

        public Object getId() {
            Object value = null;
            try {
                value = request.get("id");
            } catch (JSONException e) {}
            return value;
        }

        public JSONArray getParams() {
            JSONArray value = null;
            try {
                value = (JSONArray)request.get("params");
            } catch (JSONException e) {}
            return  value;
        }

        /**
         * Pretty-printed with an indent of 2. This text is what goes on the wire in SendJson and
         * SendResponse.
         */
        public String toString() {
            String r;
            try {
                r = request.toString(2);
            } catch (JSONException e) {
                r = request.toString();
            }
            return r;
        }
    }

    public static class Response {
        JSONObject response;

        public Response() {
            response = new JSONObject();
        }

        public Response(String data) {
            JSONTokener tokener = new JSONTokener(data);
            try {
                response = new JSONObject(tokener);
            } catch (JSONException e) {
                response = new JSONObject();
            }
        }

        public void setResult(Object result) {
            try {
                response.put("result", result);
            } catch (JSONException e) {
                LOG.trace("setResult failed: Exception - " + e.getMessage(), e);
            }
        }

        public void setId(Object id) {
            try {
                response.put("id", id);
            } catch (JSONException e) {
                LOG.trace("setId failed: Exception - " + e.getMessage(), e);
            }
        }

        public void setError(Object error) {
            try {
                response.put("error", error);
            } catch (JSONException e) {
                LOG.trace("setError failed: Exception - " + e.getMessage(), e);
            }
        }

        public Object getResult() {
            Object value = null;
            try {
                value= response.get("result");
            } catch (JSONException e) {}
            return value;
        }

        public Object getId() {
            Object value = null;
            try {
                value = response.get("id");
            } catch (JSONException e) {}
            return value;
        }

        public Object getError() {
            Object value = null;
            try {
                value = response.get("error");
            } catch (JSONException e) {}
            return value;
        }

        public String toString() {
            String r;
            try {
                r = response.toString(2);
            } catch (JSONException e) {
                r = response.toString();
            }
            return r;
        }
    }


    public static interface RequestListener {
        Response onRequest(Request request);
    }

    /**
     * There is one listener per method name. Adding it again replaces the previous listener.
     */
    public void AddRequestListener(String method, RequestListener callback) {
        requestListeners.put(method, callback);
    }

    public void RemoveRequestListener(String method) {
        requestListeners.remove(method);
    }


    private void registerXmppPacketListener() {
        ProviderManager.addIQProvider("query", JSON_NS, new IqProvider());
        ProviderManager.addIQProvider("query", JSON_CHUNKED_NS, new IqProvider());

        xmpp.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The filter below passes only Iq, so this cast holds.
                Iq iq = (Iq) packet;
                Request request = new Request(iq.getChildElement().getTextContent());

                String method = request.getMethod();

                // Requests without a method or with no registered listener get no reply. If the
                // listener throws, the exception is logged and no reply is sent.
                if (method != null) {
                    LOG.debug(String.format("XmppRpc packet %1$s, Method=%2$s.", iq.getPacketID(), method));

                    RequestListener callbacks = requestListeners.get(method);

                    if (callbacks != null) {
                        try {
                            Response response = callbacks.onRequest(request);
                            // The reply is always type result, even when the Response carries an
                            // error.
                            SendResponse(iq, response, IQ.Type.result);
                        } catch (Exception ex) {
                            LOG.info("Failed to send response: " + ex.getMessage(), ex);
                        }
                    }
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Stanza packet) {
                if (packet instanceof Iq) {
                    IQ.Type t = ((Iq) packet).getType();
                    return (t == IQ.Type.get || t == IQ.Type.set);
                }
                return false;
            }
        });
    }

    /**
     * The request id is echoed back. Null result or error keys are left out.
     */
    public Response createResponse(Request request, Object result, Object error){
        Response response = new Response();
        response.setId(request.getId());
        if (result != null)
            response.setResult(result);
        if (error != null)
            response.setError(error);
        return response;
    }

    public boolean isOpen() {
        return xmpp.isConnected();
    }

    public static interface ResponseListener {
        void onResponse(Response result);
        void onError(Exception error);
    }

    public static interface ChunkResponseListener  {
        void onNotImplemented();
        void onResponse(String resultJson);
        void onError(Exception error);
    }

    public void SendRpcRequest(final Request request, final long timeout, final ResponseListener callback) {

        final String content = request.toString();
        // Ceiling division. 70,000 chars gives (70000 + 32767) / 32768 = 3 chunks, exactly 32,768
        // gives 1, and an empty string gives 0, which goes out unchunked.
        final  int len = (content.length() + MAX_CHUNK_LENGTH - 1) / MAX_CHUNK_LENGTH;

        if (jsonChunksNotImplemented ||  len <= 1) {
            SendJson(content, timeout, callback);
        } else {
            final int seq = 0;
            final String rid = Integer.toString(getId());

            // getBytes() and InputStreamReader both use the platform default charset, so the chars
            // read back match the length counted above.
            final InputStream is = new ByteArrayInputStream(content.getBytes());
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            SendJsonChunked(br, rid, seq, len, timeout, new ChunkResponseListener() {
                @Override
                public void onNotImplemented() {
                    // The reader is closed, chunking is switched off for later requests, and the
                    // whole content is resent as one query.
                    try {br.close();} catch (IOException e) {}
                    jsonChunksNotImplemented = true;
                    SendJson(content, timeout, callback);
                }

                @Override
                public void onResponse(String resultJson) {
                    try {br.close();} catch (IOException e) {}
                    callback.onResponse(new Response(resultJson));
                }

                @Override
                public void onError(Exception error) {
                    try {br.close();} catch (IOException e) {}
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Each chunk is sent only after the previous one is acknowledged. Intermediate reply texts are
     * ignored, and only the last chunk's reply is passed on as the RPC result.
     */
    private void SendJsonChunked(final BufferedReader reader, final String rid, final int seq, final int len, final long timeout, final ChunkResponseListener callback ) {

        SendJsonChunk(reader, rid, seq, len, timeout, new ChunkResponseListener() {
            @Override
            public void onNotImplemented() {
                callback.onNotImplemented();
            }

            @Override
            public void onResponse(String resultJson) {
                int nextSeq = seq + 1;
                if (nextSeq < len) {
                    SendJsonChunked(reader, rid, nextSeq, len, timeout, callback);
                }
                else {
                    callback.onResponse(resultJson);
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    // sends json in a single request w/o chunking
    private void SendJson(String content, long timeout, final ResponseListener callback) {

        try {
            Iq requestIq = new Iq("query", JSON_NS);
            requestIq.setTo(xmpp.getSiteRemoteServiceJid());
            requestIq.setFrom(xmpp.getUser());
            // A fresh UUID per IQ keeps the correlation in XmppClient from colliding with other
            // pending requests.
            requestIq.setStanzaId(UUID.randomUUID().toString());

            Element query = (Element)requestIq.getChildElement();
            query.setTextContent(content);

            xmpp.sendIq(requestIq, timeout, new XmppClient.IqResultListener() {
                @Override
                public void onResult(IQ result) {
                    // A result that is not an Iq cannot be read and is reported as an unexpected
                    // type.
                    if (result.getType() == IQ.Type.result && result instanceof Iq)
                    {
                        callback.onResponse(new Response(((Iq)result).getChildElement().getTextContent()));
                    } else if (result.getType() == IQ.Type.error) {
                        callback.onError(new Exception("Server error"));
                    } else {
                        callback.onError(new Exception("Unexpected result type"));
                    }
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }
            });
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    private void SendJsonChunk(final BufferedReader content, final String rid, final int seq, final int len, long timeout, final ChunkResponseListener callback) {

        try {
            Iq requestIq = new Iq("query", JSON_CHUNKED_NS);
            requestIq.setTo(xmpp.getSiteRemoteServiceJid());
            requestIq.setFrom(xmpp.getUser());
            requestIq.setStanzaId(UUID.randomUUID().toString());

            Element query = (Element)requestIq.getChildElement();

            char[] buf = new char[MAX_CHUNK_LENGTH];
            // read() returns -1 at end of stream, which sends an empty chunk.
            int read = content.read(buf);
            if (read > 0)
                query.setTextContent(new String(buf, 0, read));
            else
                query.setTextContent("");

            // All chunks share rid and len. For 70,000 chars they are seq 0, 1 and 2 with len 3.
            query.setAttribute("rid", rid);
            query.setAttribute("seq", Integer.toString(seq));
            query.setAttribute("len", Integer.toString(len));

            xmpp.sendIq(requestIq, timeout, new XmppClient.IqResultListener() {
                @Override
                public void onResult(IQ result) {
                    if (result.getType() == IQ.Type.result && result instanceof Iq)
                    {
                        Iq resultIq = ((Iq)result);
                        callback.onResponse(resultIq.getChildElement().getTextContent());
                    } else if (result.getType() == IQ.Type.error) {
                        XMPPError error = result.getError();
                        // a cancel error is taken as missing support for chunked requests
                        if (error != null && error.getType() == XMPPError.Type.CANCEL)
                            callback.onNotImplemented();
                        else
                            callback.onError(new Exception("Server error"));
                    } else {
                        callback.onError(new Exception("Unexpected result type"));
                    }
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }
            });
        } catch (Exception e) {
            callback.onError(e);
        }

    }

    /**
     * The caller chooses the type. The request listener always passes result.
     */
    public void SendResponse(Iq requestIq, Response response, IQ.Type type)
    {
        Iq responseIq = requestIq.CreateResponse(type);
        responseIq.getChildElement().setTextContent(response.toString());
        xmpp.sendResponse(responseIq);
    }
}
