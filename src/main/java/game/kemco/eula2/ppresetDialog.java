/*
 * Shows a small settings dialog that offers to open the privacy policy, reset consent, or close.
 * The view and the listeners for its three buttons are built once in the constructor.
 * choiceDialogView then wraps that same view in a new AlertDialog on the UI thread each time it is
 * called, unless one is already showing. Each button dismisses whichever dialog the dialog field
 * currently holds.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import game.kemco.eula.R;

public class ppresetDialog {

    /**
     * Replaced on each show and null until the first call to choiceDialogView, so the listeners
     * check it before dismissing.
     */
    public AlertDialog  dialog = null;

    private Activity activity;

    public   View       dialogView = null;
    public ppresetDialog(Activity activity){
        this.activity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());

        // Inflated with no parent so it can later be attached to any dialog.
        dialogView = inflater.inflate(R.layout.prybacy_dialog, null);

        Button pp_text =  dialogView.findViewById(R.id.dialog_text_pp);

        pp_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EulaActivity2.showPrivacyPolicy(activity);
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        });

        // 同意リセットボタンのリスナー
        Button consent_reset =  dialogView.findViewById(R.id.dialog_consent_reset);
        consent_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentActivity.showResetConsentMessage(activity);
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        });

        Button pp_close =  dialogView.findViewById(R.id.dialog_pp_close);
        pp_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        });

    }

    public void choiceDialogView(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops a second dialog from stacking on top when the call repeats while one is
                // open.
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                // The view still hangs in the dialog that was closed before; take it out to reuse it.
                if (dialogView.getParent() != null) {
                    ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                }

                dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setView(dialogView)
                        .create();
                // Clears the theme's window background so only the inflated view is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();

            }
        });
    }
}
