/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which is not rebuilt here. It holds
 * only the members that the plug-in calls. Where Unity calls method(message) on the named game object,
 * this keeps each message, in order, for whoever plays Unity's part.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
    /** In a game, Unity's own activity. */
    public static Activity currentActivity;

    /** Each message sent, as "gameObject.method(message)"; the plug-in sends them from other threads. */
    public static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    /**
     * Unity invokes the method on that game object; this stub only queues text.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(gameObject + "." + method + "(" + message + ")");
    }
}
