/*
 * STAND-IN: what the Play services app of a device keeps, here in this process: the device's one
 * Google account (player@localhost) with its Google account id and Play Games player id, the
 * apps it is signed in to, and the Games sessions played. Nothing leaves the process.
 */
package com.google.android.gms.common.api.internal;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public final class LocalPlayServices {
    public static final String ACCOUNT_EMAIL = "player@localhost";
    public static final String DISPLAY_NAME = "Local Player";
    /** The Google account id: 21 digits, made from the account's e-mail address. */
    public static final String ACCOUNT_ID = digits("account:" + ACCOUNT_EMAIL, 21);
    /** The Play Games player id: "g" and 20 digits, made from the account's e-mail address. */
    public static final String PLAYER_ID = "g" + digits("games:" + ACCOUNT_EMAIL, 20);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> signedInPackages = new HashSet<String>();
    private static int sessions;
    private static long lastPlayed;

    private LocalPlayServices() {}

    public static synchronized boolean isSignedIn(String packageName) {
        return signedInPackages.contains(packageName);
    }

    /** The user picked the account for this app on the sign-in screen. */
    public static synchronized void signIn(String packageName) {
        signedInPackages.add(packageName);
    }

    public static synchronized void signOut(String packageName) {
        signedInPackages.remove(packageName);
    }

    /** A Games connection of a signed-in app counts as one session played. */
    public static synchronized void recordSession() {
        sessions++;
        lastPlayed = System.currentTimeMillis();
    }

    public static synchronized int getSessions() {
        return sessions;
    }

    /** Whole days since the last session, or -1 before the first one. */
    public static synchronized int getDaysSinceLastPlayed() {
        return sessions == 0 ? -1 : (int) ((System.currentTimeMillis() - lastPlayed) / 86400000L);
    }

    /** A one-time server auth code for the web client id the app asked with. */
    public static String newServerAuthCode(String serverClientId) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return "4/0" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String digits(String seed, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            String number = new BigInteger(1, hash).toString();
            return "1" + number.substring(0, length - 1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
