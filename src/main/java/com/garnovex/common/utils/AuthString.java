/*
 * Holds one authentication challenge cut from an HTTP authentication header and reads its scheme
 * and quoted parameters. parseAuthHeader records where each Basic or Digest token starts outside
 * double quotes, then keeps the text from the first Digest start, or else the first Basic start,
 * up to the next recorded start or the header end; the getters search only that text.
 */
package com.garnovex.common.utils;

public class AuthString {
	private String m_str;
	public static final int BASIC = 1;
	public static final int DIGEST = 2;
	public static final String BASIC_TOKEN = "Basic";
	public static final String DIGEST_TOKEN = "Digest";
	
	protected AuthString(String str){
		m_str = str;
	}
	
	/**
	 * Basic is tested first, so text holding both words yields BASIC; 0 means neither word
	 * appears.
	 */
	public int getScheme(){
		if(-1 != m_str.indexOf(BASIC_TOKEN)){
			return BASIC;
		}
		else if(-1 != m_str.indexOf(DIGEST_TOKEN)){
			return DIGEST;
		}
		return 0;
	}
	
	public String getRealm(){
		int pos = m_str.indexOf("realm=\"");
		// 7 is the length of realm=" and the value ends at the next quote, so realm may be the
		// last parameter.
		String sub = m_str.substring(pos + 7);
		pos = sub.indexOf("\"");
		return sub.substring(0, pos);
	}

	public String getNonce(){
		int pos = m_str.indexOf("nonce=\"");
		String sub = m_str.substring(pos + 7);
		pos = sub.indexOf("\"");
		return sub.substring(0, pos);
	}
	
	public String getOpaque(){
		int pos = m_str.indexOf("opaque=\"");
		// 8 is the length of opaque=" here, as 7 is for nonce=" above.
		String sub = m_str.substring(pos + 8);
		pos = sub.indexOf("\"");
		return sub.substring(0, pos);
	}

	/**
	 * At most 256 token starts are recorded; the scan loop stops once the array is full.
	 */
	private static final int posMax = 256;
	
	// Picks the Digest challenge if present, otherwise the Basic one.
	public static AuthString parseAuthHeader(String header){
		if (header == null) return null;
		int[] pos = new int[posMax];
		int len = 0;
		
		int headerLen = header.length();
		if(headerLen > 0){
			int curLen = len;
			int i = 0;
			// Flips at each double quote, so a scheme word inside a quoted value such as a realm
			// is not taken as a challenge start.
			boolean quated = false;
			while(i < headerLen
					&& curLen < posMax){
				char c = header.charAt(i);
				if(c == '"'){
					if(quated){
						quated = false;
					}
					else{
						quated = true;
					}
				}
				else{
					if(quated == false){
						if(header.startsWith(BASIC_TOKEN, i)){
							pos[curLen++] = i;
						}
						else if(header.startsWith(DIGEST_TOKEN, i)){
							pos[curLen++] = i;
						}
					}
				}
			
				i++;
			}
			
			len = curLen;
		}
		
		if(len > 0){
			for(int i= 0; i < len; ++i){
				if(header.startsWith(DIGEST_TOKEN, pos[i])){
					int endPos = header.length();
					// For Basic realm="a", Digest nonce="b" the starts are 0 and 17, so the Digest
					// item runs from 17 to the end, while a Basic item stops at 17.
					if(i + 1 < len){
						endPos = pos[i + 1];
					}
					String item = header.substring(pos[i], endPos);
					return new AuthString(item);
				}
			}

			for(int i= 0; i < len; ++i){
				if(header.startsWith(BASIC_TOKEN, pos[i])){
					int endPos = header.length();
					if(i + 1 < len){
						endPos = pos[i + 1];
					}
					String item = header.substring(pos[i], endPos);
					return new AuthString(item);
				}
			}
		}
		
		return null;
	}
}
