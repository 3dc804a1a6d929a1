/*
 * Checks that Main.getUsedMemorySize returns more than 1024 once a live activity is in place.
 */
package com.zenmerel.memorychecker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void usedMemoryIsThisProcessPss() {
        // Set before the call, because the plug-ins read the game's activity from this static
        // field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Main.getUsedMemorySize() > 1024);
    }
}
