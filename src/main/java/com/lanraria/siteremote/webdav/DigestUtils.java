/*
 * Adds HTTP Digest authentication to HttpURLConnection requests. readAuthenticateHeaders parses a
 * response's WWW-Authenticate challenges and gets credentials from the platform Authenticator. It
 * stores HA1 and the challenge fields in a static store, keyed first by scheme plus authority and
 * then by realm name. addAuthorizationHeaders later finds every realm stored for a request's root
 * and adds one Authorization header per realm. So a challenge must be read before any header can
 * be added, and both methods lock the shared store while using it.
 */
package com.lanraria.siteremote.webdav;

import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestUtils
{
	/**
	 * Shared by all connections and threads; its HashMaps and each Realm's nonce counter are
	 * changed only inside synchronized (sessionStore) blocks.
	 */
	private static final SessionStore sessionStore = new SessionStore();
	private static final String HEX_LOOKUP = "0123456789abcdef";

	/**
	 * Tries the header values in order and returns true at the first one that parses as a usable
	 * Digest challenge and yields credentials. A failing value is logged and the next is tried. It
	 * returns false when there is no such header or none succeeds.
	 */
	public static boolean readAuthenticateHeaders(HttpURLConnection connection)
	{
		List<String> authenticationHeaders;
		Challenge authChallenge;
		URL url;
		PasswordAuthentication creds;
		MessageDigest md5;
		String ha1;
		Joiner colonJoiner;
		String ha1hashInput;
		Realm session;

		authenticationHeaders = connection.getHeaderFields().get("WWW-Authenticate");

		if (authenticationHeaders != null)
		{
			for (String authenticateHeader : authenticationHeaders)
			{
				try
				{
					authChallenge = new Challenge(authenticateHeader);

					url = connection.getURL();

					creds = getCredentials(authChallenge.getRealm(), url);

					md5 = getMd5();

					colonJoiner = Joiner.on(':');
					// HA1 is MD5(username:realm:password), so only its hex digest is stored, never
					// the password.
					ha1hashInput = colonJoiner.join(creds.getUserName(), authChallenge.getRealm(), new String(creds.getPassword()));
					ha1 = hash(md5, ha1hashInput);

					synchronized (sessionStore)
					{
						// addRealm replaces any earlier entry with this realm name under the same
						// root, so a fresh challenge also restarts the nonce count at zero.
						session = sessionStore.addRealm(getCanonicalRootUrl(url), authChallenge.getRealm());
						session.setHa1(ha1);
						session.setUsername(creds.getUserName());
						session.setNonce(authChallenge.getNonce());
						session.setAlgorithm(authChallenge.getAlgorithm());
						session.setOpaque(authChallenge.getOpaque());
						session.setQop(authChallenge.getQop());
					}

					return true;
				}
				catch (AuthenticationException ex)
				{
					Log.v("DigestUtils", ex.getMessage(), ex);
				}

			}
		}

		return false;
	}

	/**
	 * Does nothing when no challenge has been stored for this URL's scheme and authority; rng
	 * supplies the client nonce.
	 */
	public static void addAuthorizationHeaders(HttpURLConnection connection, SecureRandom rng)
	{
		Collection<Realm> sessions;
		Joiner colonJoiner;
		MessageDigest md5;
		String ha1;
		String ha2;
		String ha3;
		URL url;
		String ha2hashInput;
		String ha3hashInput;
		String nc;
		String cnonce;
		Response response;

		url = connection.getURL();

		synchronized (sessionStore)
		{
			// getRealms hands back the live map values, so the loop must stay inside the lock.
			sessions = sessionStore.getRealms(getCanonicalRootUrl(url));

			for (Realm session : sessions)
			{
				try
				{
					colonJoiner = Joiner.on(':');
					md5 = getMd5();
					ha1 = session.getHa1();
					// HA2 covers the request-URI, path and query. The same getRequestUri(url) is
					// sent as the uri field below, so the two must stay in step.
					ha2hashInput = colonJoiner.join(connection.getRequestMethod(), getRequestUri(url));
					ha2 = hash(md5, ha2hashInput);
					nc = null;
					cnonce = null;

					// Without qop the response is MD5(HA1:nonce:HA2); with qop it is
					// MD5(HA1:nonce:nc:cnonce:qop:HA2).
					if (session.getQop() == null)
					{
						ha3hashInput = colonJoiner.join(ha1, session.getNonce(), ha2);
					}
					else
					{
						// qop=auth requires a nonce count and a client nonce
						nc = session.getNextNc();
						// Eight random bytes give a 16-character lowercase hex client nonce.
						cnonce = buildHexString(getEntropy(rng, 8));
						ha3hashInput = colonJoiner.join(ha1, session.getNonce(), nc, cnonce, session.getQop(), ha2);
					}

					ha3 = hash(md5, ha3hashInput);

					// The realm sent back is the stored realm name, which came straight from the
					// challenge.
					response = new Response(session.getUsername(), session.getName(), session.getNonce(), getRequestUri(url), ha3);
					response.setAlgorithm(session.getAlgorithm());
					response.setOpaque(session.getOpaque());
					response.setQop(session.getQop());
					response.setNc(nc);
					response.setCnonce(cnonce);
					connection.addRequestProperty("Authorization", response.toString());
				}
				catch (AuthenticationException ex)
				{
					// Only getMd5 and hash throw here, so reaching this means MD5 or ISO-8859-1 is
					// unavailable; that realm is skipped.
					Log.wtf("DigestUtils", ex.getMessage(), ex);
				}

			}
		}
	}

	private static String getRequestUri(URL url)
	{
		String file = url.getFile();

		return file.startsWith("/") ? file : "/" + file;
	}

	private static String getCanonicalRootUrl(URL url)
	{
		String authority;
		StringBuilder result;

		result = new StringBuilder();

		result.append(url.getProtocol());
		result.append(':');

		authority = url.getAuthority();

		if (authority != null)
		{
			result.append("//");
			result.append(authority);
		}

		return result.toString();
	}

	private static PasswordAuthentication getCredentials(String realm, URL url) throws AuthenticationException
	{
		int port;
		PasswordAuthentication creds;
		InetAddress addr;

		addr = null;

		try
		{
			// A failed lookup leaves addr null, and the Authenticator is still asked.
			addr = InetAddress.getByName(url.getHost());
		}
		catch (UnknownHostException ignored)
		{
		}

		port = url.getPort();

		// A port of -1 means the URL named none, so the scheme default is used instead (80 for
		// http, 443 for https).
		if (port == -1)
		{
			port = url.getDefaultPort();
		}

		creds = Authenticator.requestPasswordAuthentication(url.getHost(), addr, port, url.getProtocol(), realm, "Basic", url, Authenticator.RequestorType.SERVER);

		// With no credentials the challenge cannot be answered, so the caller moves on to the next
		// header.
		if (creds == null)
		{
			throw new AuthenticationException("no credentials");
		}

		return creds;
	}

	private static byte[] getEntropy(SecureRandom rng, int bytes)
	{
		byte[] entropy;

		entropy = new byte[bytes];
		rng.nextBytes(entropy);

		return entropy;
	}

	private static MessageDigest getMd5() throws AuthenticationException
	{
		try
		{
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AuthenticationException("algorithm not supported", e);
		}
	}

	/**
	 * Resets first because addAuthorizationHeaders reuses one digest for HA2 and the response.
	 * ISO-8859-1 maps each char to one byte, and any char outside Latin-1 becomes '?'.
	 */
	private static String hash(MessageDigest md, String input) throws AuthenticationException
	{
		try
		{
			md.reset();
			md.update(input.getBytes("ISO-8859-1"));

			return buildHexString(md.digest());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AuthenticationException("algorithm not supported", e);
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; for example, (byte) 0xA5
	 * gives "a5". The masks drop sign extension, so negative bytes still index 0 to 15.
	 */
	private static String buildHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (byte b : bytes)
		{
			sb.append(HEX_LOOKUP.charAt((b & 0xF0) >> 4));
			sb.append(HEX_LOOKUP.charAt(b & 0xF));
		}

		return sb.toString();
	}

	private static class AuthenticationException extends Exception
	{
		public AuthenticationException(String message)
		{
			super(message);
		}

		public AuthenticationException(String message, Throwable throwable)
		{
			super(message, throwable);
		}
	}

	private static class SessionStore
	{
		/**
		 * Maps a scheme-plus-authority key to the realms challenged there.
		 */
		private Map<String, CanonicalRoot> canonicalRoots = new HashMap<String, CanonicalRoot>();

		public Collection<Realm> getRealms(String canonicalRootUrl)
		{
			CanonicalRoot canonicalRoot;

			canonicalRoot = canonicalRoots.get(canonicalRootUrl);

			return canonicalRoot != null ? canonicalRoot.getRealms() : Collections.<Realm>emptyList();
		}

		public Realm getRealm(String canonicalRootUrl, String realmName)
		{
			CanonicalRoot canonicalRoot;

			canonicalRoot = canonicalRoots.get(canonicalRootUrl);

			return canonicalRoot != null ? canonicalRoot.getRealm(realmName) : null;
		}

		/**
		 * Creates the root entry on first use, then always makes a new Realm through
		 * CanonicalRoot.addRealm.
		 */
		public Realm addRealm(String canonicalRootUrl, String realmName)
		{
			CanonicalRoot canonicalRoot;

			if (!canonicalRoots.containsKey(canonicalRootUrl))
			{
				canonicalRoots.put(canonicalRootUrl, new CanonicalRoot(canonicalRootUrl));
			}

			canonicalRoot = canonicalRoots.get(canonicalRootUrl);

			return canonicalRoot.addRealm(realmName);
		}
	}

	private static class CanonicalRoot
	{
		private String url;
		private Map<String, Realm> realms = new HashMap<String, Realm>();

		public CanonicalRoot(String url)
		{
			this.url = url;
		}

		public Collection<Realm> getRealms()
		{
			return realms.values();
		}

		public Realm getRealm(String realmName)
		{
			return realms.get(realmName);
		}

		/**
		 * Puts a new Realm in place of any existing one with the same name, discarding its nonce,
		 * HA1 and count.
		 */
		public Realm addRealm(String realmName)
		{
			Realm realm;

			realm = new Realm(url, realmName);
			realms.put(realmName, realm);

			return realm;
		}
	}

	private static class Realm
	{
		/**
		 * Starts at 0, so the first nonce count sent is "00000001".
		 */
		private int nc;

		private String ha1;
		private String algorithm;
		private String canonicalRootUrl;
		private String name;
		private String nonce;
		private String opaque;
		private String qop;
		private String username;

		public Realm(String canonicalRootUrl, String name)
		{
			this.canonicalRootUrl = canonicalRootUrl;
			this.name = name;
		}

		// Nonce count as 8 hex digits
		public String getNextNc()
		{
			// The ByteBuffer is big-endian, so 1 gives "00000001" and 255 gives "000000ff". Past
			// Integer.MAX_VALUE the int wraps, and the next value gives "80000000".
			return buildHexString(ByteBuffer.allocate(4).putInt(++nc).array());
		}

		public String getName()
		{
			return name;
		}

		public String getCanonicalRootUrl()
		{
			return canonicalRootUrl;
		}

		public String getQop()
		{
			return qop;
		}

		public void setQop(String qop)
		{
			this.qop = qop;
		}

		public String getNonce()
		{
			return nonce;
		}

		public void setNonce(String nonce)
		{
			this.nonce = nonce;
		}

		public String getAlgorithm()
		{
			return algorithm;
		}

		public void setAlgorithm(String algorithm)
		{
			this.algorithm = algorithm;
		}

		public String getOpaque()
		{
			return opaque;
		}

		public void setOpaque(String opaque)
		{
			this.opaque = opaque;
		}

		public String getHa1()
		{
			return ha1;
		}

		public void setHa1(String ha1)
		{
			this.ha1 = ha1;
		}

		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}
	}

	private static class Challenge
	{
		private String realm;
		private String nonce;
		private String algorithm;
		private String qop;
		private String opaque;

		public Challenge(String authenticateHeader) throws AuthenticationException
		{
			HashMap<String, String> attrs;

			// The scheme match is case-sensitive and needs exactly one space, which is why
			// substring(7) can strip it.
			if (authenticateHeader == null || !authenticateHeader.startsWith("Digest "))
			{
				throw new AuthenticationException("not a digest challenge");
			}

			attrs = splitAuthFields(authenticateHeader.substring(7));

			realm = attrs.get("realm");

			if (realm == null)
			{
				throw new AuthenticationException("no realm");
			}

			nonce = attrs.get("nonce");

			if (nonce == null)
			{
				throw new AuthenticationException("no nonce");
			}

			algorithm = attrs.get("algorithm");

			// A challenge with no algorithm is accepted; otherwise it must be exactly "MD5".
			if (algorithm != null && !algorithm.equals("MD5"))
			{
				throw new AuthenticationException("algorithm not supported");
			}

			opaque = attrs.get("opaque");

			String qopOptions = attrs.get("qop");
			qop = null;

			// Only qop "auth" is supported; otherwise fall back to no qop
			if (qopOptions != null)
			{
				Splitter qopSplitter = Splitter.on(',').trimResults().omitEmptyStrings();

				// Takes the first "auth" in the list: qop="auth-int, auth" gives "auth", while
				// "auth-int" alone leaves qop null, which selects the no-qop response form.
				for (String qopOption : qopSplitter.split(qopOptions))
				{
					if (qopOption.equals("auth"))
					{
						qop = qopOption;
						break;
					}
				}
			}
		}

		private static HashMap<String, String> splitAuthFields(String authString)
		{
			HashMap<String, String> map;
			CharMatcher unquote;
			Splitter pairSplitter;
			Splitter equalsSplitter;

			map = Maps.newHashMap();

			unquote = CharMatcher.anyOf("\"\t ");

			// Splits only on commas followed by an even number of quotes, that is, commas outside
			// quoted values. So realm="a,b", nonce="x" gives two pairs.
			pairSplitter = Splitter.onPattern(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)").trimResults().omitEmptyStrings();
			// Splits at the first '=' only, so values containing '=' stay whole. Quotes, tabs and
			// spaces are trimmed from both ends of the name and the value.
			equalsSplitter = Splitter.on('=').trimResults(unquote).limit(2);

			for (String attr : pairSplitter.split(authString))
			{
				String[] parts = Iterables.toArray(equalsSplitter.split(attr), String.class);
				// If a name appears twice, the later value wins.
				map.put(parts[0], parts[1]);
			}

			return map;
		}

		public String getRealm()
		{
			return realm;
		}

		public String getNonce()
		{
			return nonce;
		}

		public String getAlgorithm()
		{
			return algorithm;
		}

		public String getOpaque()
		{
			return opaque;
		}

		public String getQop()
		{
			return qop;
		}
	}

	private static class Response
	{
		private String algorithm;
		private String cnonce;
		private String nc;
		private String opaque;
		private String qop;
		private String username;
		private String realm;
		private String nonce;
		private String uri;
		private String response;

		/**
		 * These five fields always appear in the header. The others are added through setters and
		 * are left out while null.
		 */
		public Response(String username, String realm, String nonce, String uri, String response)
		{
			this.username = username;
			this.realm = realm;
			this.nonce = nonce;
			this.uri = uri;
			this.response = response;
		}

		/**
		 * Username, realm, nonce, uri, response, cnonce and opaque are written inside quotes.
		 * Algorithm, qop and nc are written as bare tokens. Values are inserted as given.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(128);

			sb.append("Digest ");
			sb.append("username").append("=\"").append(username).append("\", ");
			sb.append("realm").append("=\"").append(realm).append("\", ");
			sb.append("nonce").append("=\"").append(nonce).append("\", ");
			sb.append("uri").append("=\"").append(uri).append("\", ");
			sb.append("response").append("=\"").append(response).append("\"");

			if (algorithm != null)
			{
				sb.append(", algorithm").append("=").append(algorithm);
			}

			if (cnonce != null)
			{
				sb.append(", cnonce").append("=\"").append(cnonce).append("\"");
			}

			if (opaque != null)
			{
				sb.append(", opaque").append("=\"").append(opaque).append("\"");
			}

			if (qop != null)
			{
				sb.append(", qop").append("=").append(qop);
			}

			if (nc != null)
			{
				sb.append(", nc").append("=").append(nc);
			}

			return sb.toString();
		}

		public void setAlgorithm(String algorithm)
		{
			this.algorithm = algorithm;
		}

		public void setCnonce(String cnonce)
		{
			this.cnonce = cnonce;
		}

		public void setOpaque(String opaque)
		{
			this.opaque = opaque;
		}

		public void setQop(String qop)
		{
			this.qop = qop;
		}

		public void setNc(String nc)
		{
			this.nc = nc;
		}
	}
}
