/*
 * Salts an input and hashes it to a lowercase hex MD5 string.
 */
package com.sybefen.erpdss.dbproxy.utils;

import org.springframework.util.DigestUtils;

public class MD5Util {

    private static final String salt = "REPLACE_WITH_SALT";

    public static String getMD5(String input) {
        // The hashed text is the input, then "#", then the fixed salt.
        String base = input + "#" + salt;
        // The string's bytes use the platform default charset.
        return DigestUtils.md5DigestAsHex(base.getBytes());
    }
}
