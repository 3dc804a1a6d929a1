/*
 * Asks the player, in a dialog on the given activity, whether to reset consent, and empties the
 * consent preferences file only on OK; Cancel just closes the dialog.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import game.kemco.eula.R;

public class ConsentActivity {
    // 同意ページで得た同意を保存する設定ファイル
    public static final String CONSENT_PREF = "kemcoConsentPref";

    // 同意をリセットするか確認する。OKで保存された同意を消す
    public static void showResetConsentMessage(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.consent_reset_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes at once on the UI thread, and clear removes every key in
                        // the file, not only the consent entry.
                        activity.getSharedPreferences(CONSENT_PREF, Context.MODE_PRIVATE).edit().clear().commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
