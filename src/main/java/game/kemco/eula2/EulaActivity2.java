/*
 * Opens the privacy policy address held in the string resources through an ACTION_VIEW intent
 * started from the given activity.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import game.kemco.eula.R;

public class EulaActivity2 {
    // プライバシーポリシーをブラウザで開く
    public static void showPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
    }
}
