/*
 * Acts as the Unity game under Robolectric, running each plug-in job in turn and printing what it
 * returns. It starts the local EULA server, sets UnityPlayer.currentActivity and prints the memory
 * reading. Next it runs the licence check: init and authorize queue a GActivation intent, which is
 * built here by hand, and Host.await runs the main looper until onFailed fires and a dialog other
 * than the progress dialog is the latest. It then fetches the consent and EULA documents, waiting
 * on each completion flag, and opens the privacy dialog to read its three buttons.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;
import com.zenmerel.memorychecker.Main;

import game.kemco.activation.GActivation;
import game.kemco.activation.KemcoCallback;
import game.kemco.activation.KemcoContainer;
import game.kemco.eula.R;
import game.kemco.eula2.kemcoConsetnGet;
import game.kemco.eula2.kemcoEulaClass2Get;
import game.kemco.eula2.ppresetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.EulaServer;

/**
 * Does the Unity game's part, under Robolectric: calls each job of the plug-ins from its start and
 * prints what comes back. Not run by the test command; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Sets the eula.server property to the local server's address; a second call in the same
        // JVM returns at once.
        EulaServer.ensureStarted();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        System.out.println("Main.getUsedMemorySize() = " + Main.getUsedMemorySize() + " kB");

        final AtomicBoolean failed = new AtomicBoolean();
        KemcoContainer.init(game, new KemcoCallback() {
            public void onSuccess(Activity activity) { System.out.println("licence: onSuccess"); }
            public void onFailed(Activity activity) { System.out.println("licence: onFailed"); failed.set(true); }
            public void onSuccessDialog(Activity activity) { System.out.println("licence: onSuccessDialog"); }
            public void onFailedDialog(Activity activity) { System.out.println("licence: onFailedDialog"); }
            public void onErrorDialog(Activity activity) { System.out.println("licence: onErrorDialog"); }
        }, KemcoContainer.Market.Google);
        KemcoContainer.getInstance().authorize();
        // Robolectric records started activities but does not launch them, so the intent that
        // authorize queued is taken here and built into a GActivation.
        Intent started = shadowOf(game).getNextStartedActivity();
        GActivation activation = Robolectric.buildActivity(GActivation.class, started).setup().get();
        System.out.println("licence: progress dialog \"" + shadowOf(activation.progress).getTitle() + "\" shown");
        Host.await(() -> failed.get() && ShadowAlertDialog.getLatestAlertDialog() != activation.progress);
        System.out.println("licence: dialog \"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                + "\", checkPreference = " + GActivation.checkPreference(game));

        final AtomicBoolean consentDone = new AtomicBoolean();
        // Constructing the object is enough to start the fetch; nothing else is called on it, and
        // cosentGetCompleted sets the flag.
        new kemcoConsetnGet(game, "202102101000_en") {
            public void connectCompleted(String data) { System.out.print("consent document:\n" + data); }
            public void cosentGetCompleted() { consentDone.set(true); }
        };
        Host.await(consentDone::get);

        final AtomicBoolean eulaDone = new AtomicBoolean();
        new kemcoEulaClass2Get(game, "20210610") {
            public void connectCompleted(String data) { System.out.print("EULA document:\n" + data); }
            public void eula2GetCompleted() { eulaDone.set(true); }
        };
        Host.await(eulaDone::get);

        ppresetDialog privacy = new ppresetDialog(game);
        privacy.choiceDialogView();
        Host.await(() -> privacy.dialog != null);
        AlertDialog dialog = privacy.dialog;
        System.out.println("privacy dialog showing = " + dialog.isShowing() + ", buttons: "
                + ((Button) dialog.findViewById(R.id.dialog_text_pp)).getText() + " | "
                + ((Button) dialog.findViewById(R.id.dialog_consent_reset)).getText() + " | "
                + ((Button) dialog.findViewById(R.id.dialog_pp_close)).getText());
    }
}
