/*
 * Reports this process's memory use to Unity code by asking the activity manager for its own pid
 * and returning the summed total proportional set size, in kilobytes.
 */
package com.zenmerel.memorychecker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class Main {
    public static long getUsedMemorySize() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getApplication()
                .getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);


        // The result array has one entry per pid passed in, so with only our own pid the loop adds
        // a single value.
        Debug.MemoryInfo[] memInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        long totalPss = 0;
        for (Debug.MemoryInfo memoryInfo : memInfoArray) {
            totalPss += memoryInfo.getTotalPss();
        }
        return totalPss;
    }
}
