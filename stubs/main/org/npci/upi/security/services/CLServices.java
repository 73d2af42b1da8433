// Stand-in for NPCI's CL library service: no PIN pad or NPCI keys here; it answers each call with a digest of
// the call and its inputs (and fresh random bytes for a random value).
package org.npci.upi.security.services;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class CLServices {
    /** The library's version. */
    public static final String a = "1.0";

    private CLServices() {}

    public static String random() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Answers a call at once. */
    public static String compute(String operation, String... args) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(operation.getBytes(StandardCharsets.UTF_8));
            for (String arg : args) digest.update(("|" + arg).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers a call through the receiver. */
    public static void request(String operation, String[] args, CLRemoteResultReceiver receiver) {
        Bundle result = new Bundle();
        result.putString(CLRemoteResultReceiver.a, compute(operation, args));
        receiver.send(Activity.RESULT_OK, result);
    }
}
