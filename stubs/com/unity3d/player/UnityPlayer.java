// Stand-in for the Unity engine's player: the game's current activity and the message call into the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** every message received, as "gameObject.method message" */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        MESSAGES.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
