/*
 * Fetches a second EULA text from the server the same way. The constructor starts the request
 * right away on a simpleAsyncTask posted to the UI thread, and queries with the app version passed
 * in and the package name. The body of a 200 answer, with each line ended by "\n", goes to
 * connectCompleted inside doInBackground, and eula2GetCompleted follows from onPostExecute either
 * way. The hooks here only log or do nothing, so callers override them to act on the result.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.util.Log;

import game.kemco.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class kemcoEulaClass2Get {

    /**
     * Same server base as the confirmation page; setting the eula.server system property changes
     * both.
     */
    private static final String EULA2_URL = System.getProperty("eula.server", "https://www.publisher.example") + "/eula/confirmation_page/get_eula2.php?";
    private Activity activity;

    private  String ver;

    private String pacname="";
    public kemcoEulaClass2Get(Activity activity,String app_ver) {
        this.activity = activity;
        this.ver = app_ver;
        pacname=activity.getPackageName();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new simpleAsyncTask(activity) {
                    @Override
                    protected String doInBackground() {
                        StringBuffer response = null;
                        HttpURLConnection conn = null;
                        try {
                            // Example: app_ver "1.2" and package "a.b.c" give EULA2_URL +
                            // "eula_ver=1.2&pname=a.b.c"; neither value is URL-encoded.
                            String url = EULA2_URL + "eula_ver=" + ver + "&pname=" + pacname;
                            conn = (HttpURLConnection) new URL(url).openConnection();
                            conn.setUseCaches(false);
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(10000);
                            int status = conn.getResponseCode();
                            if (status == HttpURLConnection.HTTP_OK){
                                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                // Created before the read loop, so a read that fails midway still
                                // passes the partial text to connectCompleted.
                                response = new StringBuffer();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    response.append(line+"\n");
                                }
                                br.close();
                            }
                        }catch(ProtocolException e){
                        }catch (Exception e){
                        }finally {
                            if(conn != null){
                                conn.disconnect();
                            }
                            if (response != null) {
                                connectCompleted(response.toString());
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Runs after the background step, whatever its outcome.
                        eula2GetCompleted();
                    }
                }.start();
            }
        });
    }

    public void connectCompleted(String data){
        Log.d("connectCompleted(eula)","Completed");
    }

    public void eula2GetCompleted(){
        Log.d("eula2GetCompleted","Completed");
    }

    //テストページを返す（空）
    public String getTestPage(){
        return "";
    }

    public void eulaInitCompleted(){
    }
}
