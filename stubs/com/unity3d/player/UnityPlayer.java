/*
 * Stand-in for the Unity host's player class. UnitySendMessage is how the plug-in reaches the
 * game; here each message is logged and kept in order, so an example can print them and a test
 * can read them.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> messages = new ArrayList<>();

    /**
     * No game object receives the message here; in Unity it calls the named method on the named
     * GameObject in the scene.
     */
    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", gameObject + "." + method + "(" + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }

    /** The messages received so far, oldest first, each as {gameObject, method, message}. */
    public static synchronized List<String[]> getMessages() {
        return new ArrayList<>(messages);
    }

    public static synchronized void clearMessages() {
        messages.clear();
    }
}
