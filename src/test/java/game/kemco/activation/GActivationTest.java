package game.kemco.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class GActivationTest {
    private Activity game;
    /**
     * merge with Integer::sum stores 1 for a first call and adds 1 for each later one; count reads
     * 0 for a name never called.
     */
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();

    private final KemcoCallback callback = new KemcoCallback() {
        public void onSuccess(Activity activity) { calls.merge("onSuccess", 1, Integer::sum); }
        public void onFailed(Activity activity) { calls.merge("onFailed", 1, Integer::sum); }
        public void onSuccessDialog(Activity activity) { calls.merge("onSuccessDialog", 1, Integer::sum); }
        public void onFailedDialog(Activity activity) { calls.merge("onFailedDialog", 1, Integer::sum); }
        public void onErrorDialog(Activity activity) { calls.merge("onErrorDialog", 1, Integer::sum); }
    };

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private int count(String name) {
        return calls.getOrDefault(name, 0);
    }

    /** The next activity that the game started, past the store pages that the refusals open. */
    private Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(game).getNextStartedActivity();
        } while (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    /** Starts the GActivation that authorize() asked for, and lets both of its workers finish. */
    private GActivation runStartedCheck() throws InterruptedException {
        Intent intent = nextStarted();
        assertEquals(GActivation.class.getName(), intent.getComponent().getClassName());
        GActivation activation = Robolectric.buildActivity(GActivation.class, intent).setup().get();
        assertTrue(ShadowDialog.getShownDialogs().contains(activation.progress));
        // In each round the looper is idled, then a no-op is queued on SERIAL_EXECUTOR and
        // awaited; the wait ends only after every task queued ahead of it has run.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await();
        }
        // Runs the looper until the progress dialog closes, so the check's outcome has reached the
        // UI thread.
        Host.await(() -> !activation.progress.isShowing());
        return activation;
    }

    private List<AlertDialog> failureDialogs() {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A failure dialog is one whose title is the ka_failed string and which is still
            // showing.
            if (dialog.isShowing() && game.getString(R.string.ka_failed).equals(shadowOf(dialog).getTitle())) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    @Test
    public void refusalReachesCallbackOnceAndShowsFailureDialog() throws Exception {
        KemcoContainer.init(game, callback, KemcoContainer.Market.Google);
        KemcoContainer.getInstance().authorize();
        runStartedCheck();

        assertEquals(1, count("onFailed"));
        assertEquals(0, count("onSuccess"));
        assertEquals(1, failureDialogs().size());
        // The refusal is stored Base64-encoded through Utility, so the raw stored string is
        // compared with the encoded FALSE.
        assertEquals(Utility.encode(GActivation.FALSE),
                game.getSharedPreferences("kemcoPref", Context.MODE_PRIVATE).getString(GActivation.GOOGLE_ACTIVATION_IS_OK, null));
        assertFalse(GActivation.checkPreference(game));
    }

    @Test
    public void failureDialogMailAndQuitButtons() throws Exception {
        KemcoContainer.init(game, callback, KemcoContainer.Market.Google);
        KemcoContainer.getInstance().authorize();
        runStartedCheck();
        AlertDialog dialog = failureDialogs().get(0);

        // Positive opens mail to the support address and still reports onFailedDialog; negative
        // starts nothing but counts a second onFailedDialog, so both buttons call it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + game.getString(R.string.ka_support_mail), mail.getDataString());
        assertEquals(1, count("onFailedDialog"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
        assertEquals(2, count("onFailedDialog"));
    }

    @Test
    public void bothChecksOnceMoreThenFails() throws Exception {
        KemcoContainer.init(game, callback, KemcoContainer.Market.Both);
        KemcoContainer.getInstance().authorize();
        // Under Both the first refusal calls no onFailed and shows no dialog; it only starts a
        // second GActivation, which the next runStartedCheck picks up.
        runStartedCheck();
        assertEquals(0, count("onFailed"));
        assertTrue(failureDialogs().isEmpty());

        runStartedCheck();
        // The second run ends as it would under Google: one onFailed, one dialog, and no third
        // check queued.
        assertEquals(1, count("onFailed"));
        assertEquals(1, failureDialogs().size());
        assertNull(nextStarted());
        assertEquals(0, count("onSuccess"));
    }

    @Test
    public void savedStateCalls() {
        // No licence run is needed: saveFailed alone makes checkPreference false, and
        // removePreference leaves kemcoPref with no keys.
        GActivation.saveFailed(game);
        assertFalse(GActivation.checkPreference(game));
        GActivation.removePreference(game);
        assertTrue(game.getSharedPreferences("kemcoPref", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
