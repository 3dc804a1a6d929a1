/*
 * Forwards a tag and message to Android's debug-level log, with no condition.
 */
package game.kemco.utility;

import android.util.Log;

public final class DebugLog {
    public static void Log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
