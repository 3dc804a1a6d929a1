package game.kemco.activation;

import android.app.Activity;

/**
 * The game's side of the licence check. GActivation calls it with itself as the activity.
 */
public interface KemcoCallback {
    void onSuccess(Activity activity);

    void onFailed(Activity activity);

    void onSuccessDialog(Activity activity);

    void onFailedDialog(Activity activity);

    void onErrorDialog(Activity activity);
}
