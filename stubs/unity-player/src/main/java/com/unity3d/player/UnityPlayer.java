// Stand-in for Unity's UnityPlayer (the host engine is not rebuilt): it prints every message that the
// plug-in sends to a GameObject and keeps them, in order, for the tests and the example to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, in order: {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
