package game.kemco.activation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The game's way into the licence check: it hands in its activity, its callback and its market
 * through init, then calls getInstance().authorize(), which starts GActivation.
 */
public final class KemcoContainer {
    public enum Market {
        Google,
        Both
    }

    public static KemcoCallback kemcoCallback;

    private static KemcoContainer instance;

    private final Activity target;
    private final Market market;
    // Under Both a refusal runs the check once more; the second run then ends as under Google.
    private boolean started = false;
    private boolean retried = false;

    private KemcoContainer(Activity target, Market market) {
        this.target = target;
        this.market = market;
    }

    public static synchronized void init(Activity target, KemcoCallback callback, Market market) {
        kemcoCallback = callback;
        instance = new KemcoContainer(target, market == null ? Market.Google : market);
    }

    public static synchronized KemcoContainer getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Activity getTarget() {
        return instance.target;
    }

    public static Market getMarketType() {
        return instance.retried ? Market.Google : instance.market;
    }

    public void authorize() {
        retried = started;
        started = true;
        target.startActivity(new Intent(target, GActivation.class));
    }

    public static void sendMail() {
        Activity target = getTarget();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + target.getString(R.string.ka_support_mail)));
        target.startActivity(intent);
    }
}
