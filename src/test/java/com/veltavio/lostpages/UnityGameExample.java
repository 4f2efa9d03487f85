/*
 * Plays Unity's and the device's side, both for the plug-in tests and for play, which takes its
 * setup from system properties. startDevice must run before each signIn. await then idles the main
 * looper so queued callbacks run, nextMessage drains the Unity message queue, and logged scans the
 * plug-in's log tag.
 */
package com.veltavio.lostpages;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.PlayServicesCredentialProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays Unity's and the device's part: one sign-in, each message that reaches the Unity object, then a
 * sign-out. Input: -Dclient, -Dobject, -DautoSelect, -Daccounts and -Dauthorized (comma-separated) and
 * -Dpick (the account the user taps; absent: the user closes the sheet).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /** A device on which Credential Manager goes through Play services, with Unity's activity on top. */
    static void startDevice(List<String> accounts, List<String> authorized, String client, String pick) {
        // With the framework credential service marked unavailable, Credential Manager takes the
        // Play services route that the stub provider answers.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        // setDevice must come first: it clears the map, and authorize looks up each account in it,
        // so every authorized account must also be in accounts.
        PlayServicesCredentialProvider.setDevice(accounts, pick);
        for (String account : authorized) {
            PlayServicesCredentialProvider.authorize(account, client);
        }
    }

    /** Runs the main looper until what answers non-null, for up to five seconds; null if it never does. */
    static <T> T await(Callable<T> what) throws Exception {
        // 100 rounds with 50 ms sleeps give the five seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            T answer = what.call();
            if (answer != null) {
                return answer;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The next message that reaches the Unity object, or null after five seconds. */
    static String nextMessage() throws Exception {
        // poll removes the message and gives null on an empty queue, so await keeps waiting.
        return await(UnityPlayer.messages::poll);
    }

    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleCredentialManager")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unset or empty property gives an empty list; "a,b" gives [a, b], with no trimming of
     * spaces.
     */
    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        String client = System.getProperty("client", "example-client.apps.googleusercontent.com");
        startDevice(list("accounts"), list("authorized"), client, System.getProperty("pick"));

        GoogleCredentialManagerPlugin.signIn(client, System.getProperty("object", "GoogleAuth"),
                Boolean.parseBoolean(System.getProperty("autoSelect", "true")));
        System.out.println(nextMessage());

        GoogleCredentialManagerPlugin.signOut();
        // The result is ignored, so the run ends after five seconds even if the clear never logs.
        await(() -> logged("Credential state cleared") ? true : null);
    }
}
