/*
 * Opens ppresetDialog on a fresh activity before each test and presses its buttons through
 * dialogView, idling the main looper after each step so that clicks and dialogs take effect. The
 * tests check the three button labels, that a second open reuses the one dialog, and that Close
 * and Privacy Policy both dismiss it, the latter after starting a view intent. They also check
 * that Reset consent asks first and clears kemcoConsentPref only on OK.
 */
package game.kemco.eula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import game.kemco.eula.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PpresetDialogTest {
    private Activity game;
    private ppresetDialog privacy;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        privacy = new ppresetDialog(game);
        open();
    }

    private void open() {
        privacy.choiceDialogView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        privacy.dialogView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnceWithThreeButtonsAndCloses() {
        AlertDialog dialog = privacy.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("Privacy Policy", ((Button) dialog.findViewById(R.id.dialog_text_pp)).getText().toString());
        assertEquals("Reset consent", ((Button) dialog.findViewById(R.id.dialog_consent_reset)).getText().toString());
        assertEquals("Close", ((Button) dialog.findViewById(R.id.dialog_pp_close)).getText().toString());

        open();
        // A second choiceDialogView while the dialog is open keeps the same dialog and shows no
        // other, so only one is ever shown.
        assertSame(dialog, privacy.dialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(R.id.dialog_pp_close);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void privacyPolicyOpensBrowserAndCloses() {
        click(R.id.dialog_text_pp);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.publisher.example", browser.getData().getHost());
        assertFalse(privacy.dialog.isShowing());
    }

    @Test
    public void resetConsentAsksThenClearsOnlyOnOk() {
        SharedPreferences consent = game.getSharedPreferences(ConsentActivity.CONSENT_PREF, Context.MODE_PRIVATE);
        // A sample consent entry is stored first, so that Cancel can be seen to keep it and OK to
        // remove it.
        consent.edit().putString("consent", "adtargeting=true,age=true").commit();

        click(R.id.dialog_consent_reset);
        // Reset closes the privacy dialog before asking, so the question is the latest alert
        // dialog.
        assertFalse(privacy.dialog.isShowing());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.consent_reset_message), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("adtargeting=true,age=true", consent.getString("consent", null));

        // The dialog closed on reset, so it is opened again for the OK half of the test.
        open();
        click(R.id.dialog_consent_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK clears every key in the file, leaving it empty.
        assertTrue(consent.getAll().isEmpty());
    }
}
