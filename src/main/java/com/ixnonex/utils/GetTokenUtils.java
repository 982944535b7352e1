/*
 * Builds a signing token by joining parameters in a fixed key order and hashing the text with MD5.
 */
package com.ixnonex.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class GetTokenUtils {
    /**
     * 按 keys 的顺序拼成 k1=v1&k2=v2&...（值不做URL编码），取其 MD5 的小写十六进制
     */
    public static String getTestToken(List<String> keys, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append("&");
            }
            // A key absent from params appends the text "null": keys [a, b] with only a=1 produce
            // "a=1&b=null".
            sb.append(keys.get(i)).append("=").append(params.get(keys.get(i)));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the byte to an int from 0 to 255, e.g. -1 becomes 255, printed
                // "ff". %02x pads small values, so 10 prints "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 must exist on every Java platform, so both checked exceptions are
            // rethrown unchecked and callers handle neither.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
