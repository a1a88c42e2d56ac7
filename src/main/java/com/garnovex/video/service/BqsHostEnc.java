/*
 * Scrambles text by XORing its UTF-8 bytes with a repeating key and Base64-encoding the result,
 * and reverses that. decode first strips HTML-like tags and whitespace from its input, so markup
 * around the encoded text is tolerated. Both methods return null on null or empty text or key, or
 * on any exception.
 */
package com.garnovex.video.service;

import com.garnovex.common.utils.Base64Coding;

/**
 * XOR cipher with a text key, Base64 encoded output
 */
public class BqsHostEnc
{

    public BqsHostEnc()
    {
    }

    public static String encode(String strText, String strKey)
    {
        if ((strText != null) && (strText.length() >= 1) && (strKey != null) && (strKey.length() >= 1))
        {
            try
            {
                byte abContent[] = strText.getBytes("UTF-8");
                byte abKey[] = strKey.getBytes("UTF-8");
                byte abOut[] = new byte[abContent.length];
                int nContentLength = abContent.length;
                int nKeyLength = abKey.length;
                int nKeyIndex = 0;
                for (int nIndex = 0; nIndex < nContentLength; nIndex++)
                {
                    abOut[nIndex] = (byte) (abContent[nIndex] ^ abKey[nKeyIndex]);
                    // The key index wraps, so the key repeats. For example, a 3-byte key applied
                    // to 5 bytes uses key bytes 0, 1, 2, 0, 1.
                    nKeyIndex = (nKeyIndex + 1) % nKeyLength;
                }

                return new String(Base64Coding.encode(abOut));
            }
            catch (Throwable t)
            {
                System.err.println("Exception " + t);
            }
        }
        else
        {
            System.err.println("Invalid param: " + strText + ", key=" + strKey);
        }
        return null;
    }

    public static String decode(String strText, String strKey)
    {
        if ((strText != null) && (strText.length() >= 1) && (strKey != null) && (strKey.length() >= 1))
        {
            try
            {
                // For example, "<p> ab cd </p>" becomes "abcd" before Base64 decoding.
                String strTrim = trimHtmlString(strText);
                if ((strTrim != null) && (strTrim.length() >= 1))
                {
                    byte abEnc[] = Base64Coding.decode(strTrim);
                    if (abEnc == null)
                    {
                        System.err.println("Failed to dehex: " + strText);
                        return null;
                    }

                    byte abKey[] = strKey.getBytes("UTF-8");
                    byte abOut[] = new byte[abEnc.length];
                    int nContentLength = abEnc.length;
                    int nKeyLength = abKey.length;
                    int nKeyIndex = 0;
                    // XOR with the same key sequence undoes encode, since (b ^ k) ^ k == b. The
                    // key must match the one used to encode.
                    for (int nIndex = 0; nIndex < nContentLength; nIndex++)
                    {
                        abOut[nIndex] = (byte) (abEnc[nIndex] ^ abKey[nKeyIndex]);
                        nKeyIndex = (nKeyIndex + 1) % nKeyLength;
                    }

                    // The bytes are read back as UTF-8, matching the getBytes("UTF-8") in encode.
                    return new String(abOut, "UTF-8");
                }
                else
                {
                    System.err.println("Invalid param: " + strText + ", key=" + strKey);
                    return null;
                }
            }
            catch (Throwable t)
            {
                System.err.println("Exception " + t);
            }
        }
        else
        {
            System.err.println("Invalid param: " + strText + ", key=" + strKey);
        }
        return null;
    }

    /**
     * Drops every character from a '<' through the next '>', plus spaces, CR, LF and tabs. An
     * unclosed '<' drops the rest of the string. Null or empty input is returned unchanged.
     */
    private static String trimHtmlString(String strText)
    {
        if ((strText == null) || (strText.length() < 1))
            return strText;
        boolean bIsInTag = false;
        char aChars[] = strText.toCharArray();
        StringBuffer sbRet = new StringBuffer(aChars.length);
        int nLength = aChars.length;
        for (int nIndex = 0; nIndex < nLength; nIndex++)
        {
            char c = aChars[nIndex];
            if (bIsInTag)
            {
                if ('>' == c)
                    bIsInTag = false;
                continue;
            }
            if ('<' == c)
            {
                bIsInTag = true;
                continue;
            }
            if (' ' != c && '\r' != c && '\n' != c && '\t' != c)
                sbRet.append(c);
        }

        return sbRet.toString();
    }
}
