/*
 * Runs a Google Play licensing check when this activity opens and reports the verdict through
 * KemcoContainer's callback. onCreate shows a spinner that cannot be cancelled and starts one
 * background task that builds the licensing helper. When that task ends, a second task asks the
 * helper to check the license. The helper answers through MyLicenseCheckerCallback. A success
 * saves an encoded TRUE flag in the "kemcoPref" preferences. A denial saves FALSE and goes to the
 * failure path. An error falls back to whatever flag is already stored. The check only works if
 * the steps run in this order: prepareCheck, then doCheck, then a callback.
 */
package game.kemco.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.google.licensingservicehelper.LicensingServiceCallback;
import com.google.licensingservicehelper.LicensingServiceHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class GActivation extends Activity {
    private static final String TAG = "GActivation";

    // googleplay公開鍵
    private static final String BASE64_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C83fulyAqG85PRtWF8L9no6ENsx" +
                    "9iPdWAq3OCKZoEtESluAv49yTvMEB7NSUQND3h1XneSsNDlyv9rJO41PH2aBydhNytf5NOqINi5Yb+9PZLzjho" +
                    "PTcnqZpLc60y9Pq811+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG78verb/Uu+ZHQslBFAPtvpF0px" +
                    "tZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeuOoYxmO5/JHdFGqUw1O96k4xE" +
                    "Zz3sWU5q3HWkH43cNG9dW12BWNIrM6xcYwIDAQAB";

    private static final String PUBLIC_KEY_PART_1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C" +
            "83fulyAqG85PRtWF8L9no6ENsx9iPdWAq3OCKZo";

    private static final String PUBLIC_KEY_PART_2 = "EtESluAv49yTvMEB7NSUQND3h1XneSsNDlyv9rJO41" +
            "PH2aBydhNytf5NOqINi5Yb+9PZLzjhoPTcnqZpLc60y9Pq81";

    private static final String PUBLIC_KEY_PART_3 = "1+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG" +
            "78verb/Uu+ZHQslBFAPtvpF0pxtZ60sYzBLsq5e";

    // グーグルプレイライセンスチェッカーで使用するワーカースレッド
    private AsyncTask<Void, Void, Void> checkerWorker;
    /**
     * Both workers are kept in fields so that onPause can cancel them.
     */
    private AsyncTask<Void, Void, Void> prepareWorker;

    // 成功時の定数
    public static final String GOOGLE_ACTIVATION_IS_OK = "GOOGLE_ACTIVATION_IS_OK";

    // 永久ライセンスキー定数
    public static final String GOOGLE_ACTIVATION_IS_PERMANENT =
            "GOOGLE_ACTIVATION_IS_PERMANENT";
    // 現在時刻保存用定数
    public static final String GOOGLE_CURRENT_TIME = "GOOGLE_CURRENT_TIME";
    // 認証保持期限保存用定数
    public static final String GOOGLE_EXPIRES = "GOOGLE_EXPIRES";
    // 端末IMEIの保存用定数
    public static final String GOOGLE_IMEI = "GOOGLE_IMEI";
    // 端末SIMの保存用定数
    public static final String GOOGLE_IMSI = "GOOGLE_IMSI";
    // 署名保存用定数
    public static final String GOOGLE_SIGNATURE = "GOOGLE_SIGNATURE";

    // 真偽定数
    public static final String TRUE = "TRUE";
    public static final String FALSE = "FALSE";

    /**
     * The callback and the helper are created in prepareCheck on a worker thread and stay null
     * until it finishes, so doCheck must not run before then.
     */
    private LicensingServiceCallback mLicenseCheckerCallback;
    private LicensingServiceHelper mChecker;
    /**
     * Created on the UI thread in onCreate, so Runnables posted to it run on the main thread even
     * when a worker thread posts them.
     */
    private Handler mHandler;
    public ProgressDialog progress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーに進捗インジケーターを表示できるようにする。
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.ka_licensing_title));
        progress.setMessage(getString(R.string.ka_licensing));
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog cannot be cancelled, the user cannot dismiss it before an outcome.
        // Only the callbacks or onPause close it.
        progress.setCancelable(false);
        progress.show();
        // onPostExecute runs on the UI thread after doInBackground returns, so doCheck starts only
        // once prepareCheck has set mChecker. If this task is cancelled, onPostExecute and
        // therefore doCheck are not called.
        prepareWorker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                prepareCheck();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                doCheck();
            }

        };
        prepareWorker.execute(new Void[]{null});
    }

    /**
     * Uses the manifest meta-data value "android.publickey" as the key when it is non-null and
     * non-empty, and otherwise keeps BASE64_PUBLIC_KEY. If the app has no meta-data bundle,
     * getString throws, the inner catch swallows the exception and the default key is kept. The
     * outer catch only logs a failure to build the helper, which leaves mChecker null.
     */
    private void prepareCheck() {
        try {
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            String key = BASE64_PUBLIC_KEY;
            try {
                Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
                String publicKey = metaData.getString("android.publickey");
                if ((publicKey != null) && (!"".equals(publicKey))) {
                    key = publicKey;
                }
            } catch (Exception e) {
                // 公開鍵の取得に失敗した場合はデフォルトを使用するのでエラーは黙殺する。
            }
            mChecker = new LicensingServiceHelper(this, key);
        } catch (Exception e) {
            Log.e(TAG, "PrepareCheck" + e.toString());
        }
    }

    /**
     * Builds the failure alert, which has a mail button and a quit button and cannot be cancelled.
     * This method always returns null: for id 0 it shows the alert itself on the UI thread instead
     * of returning it.
     */
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(GActivation.this).setTitle(R.string.ka_failed)
                        .setMessage(R.string.ka_unlicensed_dialog_body)
                        .setPositiveButton(R.string.ka_mail_button, new DialogInterface.OnClickListener() {
                            // Sends the mail first, then reports the failure dialog to the
                            // callback only if the container is initialized.
                            public void onClick(DialogInterface dialog, int which) {
                                KemcoContainer.sendMail();
                                if (KemcoContainer.isInitialized()) {
                                    KemcoContainer.kemcoCallback.onFailedDialog(GActivation.this);
                                }
                            }
                        })
                        .setNegativeButton(R.string.ka_quit_button, new DialogInterface.OnClickListener() {
                            // Quitting only reports the failure dialog and sends no mail.
                            public void onClick(DialogInterface dialog, int which) {
                                if (KemcoContainer.isInitialized()) {
                                    KemcoContainer.kemcoCallback.onFailedDialog(GActivation.this);
                                }
                            }
                        }).setCancelable(false);

        switch (id) {
            case 0:  // GOOGLE PLAY
                // runOnUiThread runs the Runnable at once if the caller is already on the UI
                // thread; otherwise it queues it.
                final Runnable runnable = new Runnable() {
                    public void run() {
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                };
                runOnUiThread(runnable);
                break;
            case 1:
                returnTo();
            case 2:
                returnTo();
            case 3:
                returnFalse();
                break;
        }
        return null;
    }

    /**
     * ライセンス認証実行処理
     */
    private void doCheck() {
        // checkLicense is called off the UI thread, and the verdict arrives later through
        // MyLicenseCheckerCallback. onPostExecute adds nothing, so the end of this task does not
        // mean a result is known.
        checkerWorker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mChecker.checkLicense(mLicenseCheckerCallback);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

        };
        checkerWorker.execute(new Void[]{null});
    }

    /**
     * ライセンス認証実行結果処理
     *
     * @param result 結果
     */
    private void displayResult(final String result) {
        // アクティビティ上に処理結果を表示する場合にワーカースレッド外からも処理可能なHandlerを利用する。
        mHandler.post(new Runnable() {
            public void run() {
                // Hides the title-bar progress indicator that onCreate enabled with
                // FEATURE_INDETERMINATE_PROGRESS.
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * 成功時の呼び出し
     */
    private void returnTo() {
        // Requires KemcoContainer.kemcoCallback to be set, because it is called without a null
        // check.
        KemcoContainer.kemcoCallback.onSuccessDialog(GActivation.this);
    }

    /**
     * onFailure時の呼び出し
     */
    public void returnFalse() {
        // When the market type is Both, a denial here does not end the flow: control goes back to
        // the container's authorize. For any other market type, onFailed is reported and dialog 0
        // is shown through onCreateDialog.
        if (KemcoContainer.getMarketType() == KemcoContainer.Market.Both) {
            KemcoContainer.getInstance().authorize();
        } else {
            KemcoContainer.kemcoCallback.onFailed(GActivation.this);
            showDialog(0);
        }
    }

    /**
     * When licensing cannot give a verdict, the stored flag decides. A stored success is saved
     * again and treated as success; otherwise FALSE is saved and the failure path runs.
     * onErrorDialog is reported first in both cases.
     */
    public void returnError() {
        if (checkPreference(getApplicationContext())) {
            saveLicensedPreferences(GActivation.this);
            KemcoContainer.kemcoCallback.onErrorDialog(GActivation.this);
            returnTo();
        } else {
            saveFailed(GActivation.this);
            KemcoContainer.kemcoCallback.onErrorDialog(GActivation.this);
            returnFalse();
        }
    }

    /**
     * キーイベントの処理。Back キーの場合はタスクを背面に移動する。
     *
     * @param event キーイベント
     * @return Back キー押下時は <code>false</code>、Back キーのその他のアクションは <code>true</code>
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the Back key's down action, the task moves to the background instead of finishing
        // this activity, so the licensing check keeps running.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    moveTaskToBack(true);
                    return false;
                default:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes every key in "kemcoPref" and commits only when at least one key exists. It locks on
     * GActivation.class, the same lock the other static preference methods use.
     */
    public static synchronized void removePreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kemcoPref", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> all = prefs.getAll();
        if (all.size() > 0) {
            Set<String> set = all.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                editor.remove(next);
            }
            editor.commit();
        }
    }

    /**
     * Stores TRUE through Utility.encode under GOOGLE_ACTIVATION_IS_OK. The synchronized block
     * uses the same class lock as the static synchronized methods, and the return value is always
     * 0L.
     */
    private static final long saveLicensedPreferences(Context context) {
        synchronized (GActivation.class) {
            SharedPreferences prefs = context.getSharedPreferences("kemcoPref", android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(GOOGLE_ACTIVATION_IS_OK, Utility.encode(TRUE));
            editor.commit();
            Log.e("認証", "認証に成功したのでセーブを保存");
        }
        return 0L;
    }

    public static final synchronized void saveFailed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kemcoPref", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GOOGLE_ACTIVATION_IS_OK, Utility.encode(FALSE));
        editor.commit();
    }

    /**
     * Decodes the stored flag and compares it with TRUE. When no flag is stored, the raw TRUE
     * constant is what gets passed to Utility.decode.
     */
    public static final synchronized boolean checkPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kemcoPref", android.content.Context.MODE_PRIVATE);
        return (Utility.decode(prefs.getString(GOOGLE_ACTIVATION_IS_OK, TRUE)).equals(TRUE)) ? true : false;
    }

    @Override
    protected void onPause() {
        if (checkerWorker != null) {
            // The worker is interrupted only when the activity is finishing. Otherwise the cancel
            // only flags the task. Clearing the field afterwards stops a later pause from
            // cancelling it again.
            checkerWorker.cancel(isFinishing());
        }
        checkerWorker = null;
        if (prepareWorker != null) {
            prepareWorker.cancel(isFinishing());
        }
        prepareWorker = null;
        // Closes the spinner so it does not outlive the paused window.
        if (progress != null) {
            progress.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Lets the licensing helper release its resources together with the activity.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        super.onDestroy();
    }


    /**
     * Maps the three licensing outcomes to success, denial and error handling. Each handler
     * returns early once the activity is finishing, so late results do not touch the dialog or the
     * callbacks.
     */
    private class MyLicenseCheckerCallback implements LicensingServiceCallback {
        public void allow() {
            // This overload with no argument forwards null as the key parameter of allow(String).
            allow(null);
        }

        @Override
        public void allow(String pk) {
            if (isFinishing()) {
                return;
            }
            progress.dismiss();
            // Should allow user access.
            if (KemcoContainer.isInitialized()) {
                // The success flag is written to the container's target context, and only when the
                // container is initialized.
                saveLicensedPreferences(KemcoContainer.getTarget());
            }
            if (null != KemcoContainer.kemcoCallback) {
                KemcoContainer.kemcoCallback.onSuccess(GActivation.this);
            }
            returnTo();
        }

        @Override
        public void dontAllow(PendingIntent paywallIntent) {
            try {
                // The paywall is launched before the finishing check. A failure to launch it is
                // only logged, and the denial is still recorded.
                mChecker.showPaywall(paywallIntent);
            } catch (IntentSender.SendIntentException e) {
                // PendingIntentを利用した画面遷移に失敗した場合の処理
                Log.e(TAG, "Error launching paywall", e);
            }
            if (isFinishing()) {
                return;
            }
            progress.dismiss();
            // Should not allow access.
            saveFailed(KemcoContainer.getTarget());
            returnFalse();
        }

        @Override
        public void applicationError(final String message) {
            Log.e(TAG, String.format("Application error: %s", message));
            // アプリケーションエラー時の処理
            if (isFinishing()) {
                return;
            }
            progress.dismiss();
            // Routes to returnError, which decides the result from the stored flag instead of
            // treating the error as a denial.
            returnError();
        }
    }
}
