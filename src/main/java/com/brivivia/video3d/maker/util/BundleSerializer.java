/*
 * Turns a Bundle into one line of text and back. encode writes each int, float or String value as
 * a type letter, the escaped key and the escaped value. decode parses those entries back, so a
 * round trip keeps these three types and drops the rest.
 */
package com.brivivia.video3d.maker.util;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Writes the int, float and String values of a Bundle as "type:key=value" entries joined by '&',
 * keys and values URL-encoded, so the text never holds an '@'. Other value types are left out.
 */
public final class BundleSerializer {

    private BundleSerializer() {
    }

    /** The encoded values, "" when there are none. */
    public static String encode(Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            String type;
            if (value instanceof Integer) {
                type = "i";
            } else if (value instanceof Float) {
                type = "f";
            } else if (value instanceof String) {
                type = "s";
            } else {
                continue;
            }
            // The separator goes only between written entries, so skipped values leave no stray
            // '&'.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(type).append(':').append(escape(key)).append('=').append(escape(value.toString()));
        }
        return builder.toString();
    }

    public static Bundle decode(String text) {
        Bundle bundle = new Bundle();
        // Empty text splits into one empty entry, which has no ':' and is skipped, giving an empty
        // Bundle.
        for (String entry : text.split("&")) {
            int colon = entry.indexOf(':');
            int equals = entry.indexOf('=');
            // URL-encoding turns '=' and '&' inside keys and values into %3D and %26, so the first
            // '=' always ends the key. Example: "i:count=3" has colon 1 and equals 7, giving key
            // "count" and value "3".
            if (colon != 1 || equals < colon) {
                continue;
            }
            String key = unescape(entry.substring(2, equals));
            String value = unescape(entry.substring(equals + 1));
            // An unknown type letter matches no case, so that entry is dropped; a malformed number
            // makes the parse throw.
            switch (entry.charAt(0)) {
                case 'i':
                    bundle.putInt(key, Integer.parseInt(value));
                    break;
                case 'f':
                    bundle.putFloat(key, Float.parseFloat(value));
                    break;
                case 's':
                    bundle.putString(key, value);
                    break;
            }
        }
        return bundle;
    }

    private static String escape(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unescape(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
