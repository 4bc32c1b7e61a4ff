package com.galnelor.air.video.common.password;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lower-case hex. getSHA1 salts the password, getSHA1noSalt hashes the text as
 * given (also used for stable folder ids, which must contain no "/").
 */
public class PasswordDigest {

    /**
     * Fixed salt chosen for this project and appended to the password. Clients comparing their
     * own digest with the stored one must use the same salt.
     */
    public static final String PROJECT_PASSWORD_SALT = "media-server-password-salt-1";

    public static String getSHA1(String password) {
        return getSHA1noSalt(password + PROJECT_PASSWORD_SALT);
    }

    public static String getSHA1noSalt(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder res = new StringBuilder();
            for (byte b : hash) {
                res.append(String.format("%02x", b & 0xFF));
            }
            return res.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-1
            throw new IllegalStateException(e);
        }
    }
}
