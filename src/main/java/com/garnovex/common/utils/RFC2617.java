/*
 * Builds the name-value pair for an Authorization or Proxy-Authorization header from a server's
 * challenge fields. Callers pick Basic or Digest and pass the challenge values through unchanged.
 * Both methods return a BasicNameValuePair, which leaves sending the header to the caller.
 */
package com.garnovex.common.utils;

import java.net.URI;
import java.security.MessageDigest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The (Proxy-)Authorization header of RFC 2617 answering a Basic or Digest challenge.
 */
public class RFC2617 {
	public static NameValuePair setupBasicAuthResponse(boolean isProxy, String user, String password) {
		// user:password is encoded with the platform default charset; e.g. user u and password p
		// give the token dTpw.
		String token = new String(Base64Coding.encode((user + ":" + password).getBytes()));
		return new BasicNameValuePair(headerName(isProxy), AuthString.BASIC_TOKEN + " " + token);
	}

	/**
	 * qop and algorithm may be null (RFC 2069 compatible answer); with qop "auth" the answer
	 * carries nc and a cnonce, with algorithm "MD5-sess" the session key is used.
	 */
	public static NameValuePair setupDigestAuthResponse(boolean isProxy, String method, String url,
			String user, String password, String realm, String nonce, String qop, String algorithm, String opaque) {
		URI u = URI.create(url);
		String uri = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
		String cnonce = Long.toHexString(System.nanoTime());
		// Each response is computed once per challenge, so the nonce count is always the first.
		String nc = "00000001";
		String ha1 = md5(user + ":" + realm + ":" + password);
		if ("MD5-sess".equalsIgnoreCase(algorithm)) {
			ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
		}
		String ha2 = md5(method + ":" + uri);
		// Without qop the response is MD5(HA1:nonce:HA2); with qop, nc, cnonce and qop are
		// inserted between nonce and HA2.
		String response = md5(qop == null ? ha1 + ":" + nonce + ":" + ha2
				: ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);

		StringBuilder sb = new StringBuilder(AuthString.DIGEST_TOKEN);
		sb.append(" username=\"").append(user).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
				.append("\", response=\"").append(response).append('"');
		if (algorithm != null) {
			sb.append(", algorithm=").append(algorithm);
		}
		if (opaque != null) {
			sb.append(", opaque=\"").append(opaque).append('"');
		}
		if (qop != null) {
			sb.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		}
		return new BasicNameValuePair(headerName(isProxy), sb.toString());
	}

	private static String headerName(boolean isProxy) {
		return isProxy ? "Proxy-Authorization" : "Authorization";
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// Formatter prints a Byte under %x as unsigned, so a negative byte still gives two
				// digits, e.g. -1 gives ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
