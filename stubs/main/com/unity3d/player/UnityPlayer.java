// Stand-in for Unity's UnityPlayer (the engine that hosts these plug-ins): only the field that the
// plug-ins read. The game sets it to its activity, as Unity does.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
