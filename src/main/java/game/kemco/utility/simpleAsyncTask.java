package game.kemco.utility;

import android.app.Activity;

/**
 * Runs doInBackground on a background thread, then onPostExecute with its result on the activity's
 * UI thread.
 */
public abstract class simpleAsyncTask {
    private final Activity activity;

    public simpleAsyncTask(Activity activity) {
        this.activity = activity;
    }

    protected abstract String doInBackground();

    protected void onPostExecute(String result) {
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
