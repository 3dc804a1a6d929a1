/*
 * Requests an EULA confirmation page over HTTP as soon as an instance is built, and hands the text
 * back through two overridable hooks. The constructor reads an int and a boolean from the app's
 * manifest meta-data. It then posts to the UI thread to start a simpleAsyncTask, whose
 * doInBackground builds the query from the page version, the package name and those two values,
 * performs a GET and collects the body. The body goes to connectCompleted from inside
 * doInBackground, and only when the server answered 200; cosentGetCompleted follows from
 * onPostExecute whether or not any text arrived. Both hooks here only log, so a caller that wants
 * the page must override them. getTestPage supplies a fixed multi-page sample text.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.content.pm.PackageManager;

import game.kemco.utility.DebugLog;
import game.kemco.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class kemcoConsetnGet {
    private static final String TAG="kemcoConsetnGet";

    /**
     * Base query URL. The trailing "?" lets the parameters be appended directly. The system property
     * "eula.server" replaces its scheme and host.
     */
    private static final String CONFIRMA_URL = System.getProperty("eula.server", "https://www.publisher.example") + "/eula/confirmation_page/get_eula_confirmation_page.php?";

    private Activity activity;
    /**
     * Value sent as the ad query parameter; stays 0 when the manifest lacks it or cannot be read.
     */
    private int ad=0;
    /**
     * When true it overrides ad and forces the parameter to 2, whatever ad holds.
     */
    private boolean passFlag=false;
    /**
     * Page version given by the caller, placed in the query as page_ver exactly as given, with no
     * URL encoding applied.
     */
    private String  pagever;
    /**
     * Package name of the host app, sent as pname.
     */
    private String pacname;
    /**
     * All the work happens at construction: there is no separate start call, so each new instance
     * issues one request. The activity must be non-null, since its package manager and UI thread
     * are used immediately.
     */
    public kemcoConsetnGet(Activity activity,String pagever) {
        this.activity = activity;
        this.pagever =pagever;
        pacname=activity.getPackageName();
        try{
            // getApplicationInfo throws NameNotFoundException for an unknown package, and metaData
            // is null when the manifest declares no meta-data, which gives a NullPointerException;
            // the catch turns either case into 0. getInt also returns the default 0 when the key
            // is missing or holds a non-int value.
            ad = activity.getPackageManager().getApplicationInfo(pacname, PackageManager.GET_META_DATA).metaData.getInt("kemcoAdMobFlag", 0);
        }catch(Exception e){
            ad = 0;
        }

        try{
            // Read in its own try, so a failure here leaves ad untouched and the reverse also
            // holds; the same missing-meta-data cases yield false.
            passFlag = activity.getPackageManager().getApplicationInfo(pacname, PackageManager.GET_META_DATA).metaData.getBoolean("kemcoPlayPassFlag", false);
        }catch(Exception e){
            passFlag = false;
        }

        // The task is created and started on the UI thread; Activity.runOnUiThread runs the
        // Runnable at once if the constructor is already on that thread, and otherwise queues it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new simpleAsyncTask(activity) {
                    @Override
                    protected String doInBackground() {
                        // response stays null unless a 200 answer was received; the finally block
                        // relies on that null to skip connectCompleted.
                        StringBuffer response = null;
                        HttpURLConnection conn = null;
                        String url=null;
                        // adParam holds the ad fragment built from the manifest value, e.g. "&ad=1"
                        // for ad=1. When passFlag is true it becomes "&ad=2", whatever ad is.
                        String adParam="&ad="+ad;
                        if(passFlag){
                            adParam="&ad=2";
                        }
                        try {
                            // Example: pagever "3_en", package "a.b.c", ad 1 and passFlag false
                            // give CONFIRMA_URL + "page_ver=3_en&pname=a.b.c&ad=1".
                            url=CONFIRMA_URL+"page_ver="+pagever+"&pname="+pacname+adParam;
                            DebugLog.Log(TAG,"CONFIRMA_URL="+url);
                            conn = (HttpURLConnection) new URL(url).openConnection();
                            // Caching is off, so each request reaches the server instead of a
                            // stored copy.
                            conn.setUseCaches(false);
                            // Waits up to 5 seconds to connect and 10 seconds per read; a timeout
                            // raises an exception that the catch-all swallows, leaving response
                            // null.
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(10000);
                            // Sends the request; any status other than 200 leaves response null,
                            // so the caller sees only cosentGetCompleted.
                            int status = conn.getResponseCode();
                            if (status == HttpURLConnection.HTTP_OK){
                                // Bytes are decoded with the platform default charset.
                                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                // Created before reading starts, so if a read fails midway the
                                // lines gathered so far are still passed to connectCompleted.
                                response = new StringBuffer();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // readLine drops the line terminator, so "\n" is put back: a
                                    // body "a\r\nb" arrives as "a\nb\n". An empty body yields "",
                                    // and connectCompleted is still called with it.
                                    response.append(line+"\n");
                                }
                                br.close();
                                DebugLog.Log(TAG,":"+response.toString());
                            }
                        }catch(ProtocolException e){
                        }catch (Exception e){
                        }finally {
                            // Runs on both success and failure, and releases the connection before
                            // the hook sees the data.
                            if(conn != null){
                                conn.disconnect();
                            }
                            if (response != null) {
                                // Runs inside doInBackground, before onPostExecute and therefore
                                // before cosentGetCompleted.
                                connectCompleted(response.toString());
                            }
                        }
                        // The result carries nothing; onPostExecute ignores it.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Reached after the background step whether the request succeeded or not;
                        // a caller can tell success only by whether connectCompleted ran first.
                        cosentGetCompleted();
                    }
                }.start();
            }

        });
    }

    //通信の完了結果
    public void connectCompleted(String  data){

        // Default hook only logs; the received text is discarded unless this is overridden.
        DebugLog.Log(TAG,"connectCompleted Completed");
    }
    //同意ページ取得処理の完了時に呼ばれる
    public void cosentGetCompleted(){
        // Default hook only logs.
        DebugLog.Log(TAG,"cosentGetCompleted Completed");
    }
    //テストページを返す
    public String getTestPage(){
        // Returns one fixed string with this layout: a first line "page_ver=" followed by
        // comma-separated version tags, then "<!--START-->", then for each language a comment
        // naming the HTML file, a full page and "<!--end-->", closed by "<!--EOF-->". Each page
        // has a checkbox that switches the Proceed div between the off and on classes. That div's
        // handler does nothing while the box is unchecked, and otherwise posts
        // "adtargeting=true,age=true" to Agree. The notice link calls Viewprivacypolicy. Both go
        // through the Android JavaScript interface or the iOS webkit handler, whichever get_os
        // picks.
        return "page_ver=202102101000_en,202106101800_ja\n" +
                "<!--START-->\n" +
                "<!--eula_agreement_confirmation_en.html-->\n" +
                "<!DOCTYPE html>\n" +
                "<html lang=\"ja\">\n" +
                "<head>\n" +
                "<meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "<title></title>\n" +
                "<style>\n" +
                "body{\n" +
                "\tfont-size:small;\n" +
                "\tbackground-color:#000;\n" +
                "\tcolor:#fff;\n" +
                "}\n" +
                "#div1{\n" +
                "\tborder:solid 1px #696969;\n" +
                "\tmargin:2%;\n" +
                "\tpadding:1%;\n" +
                "\ttext-align:center;\n" +
                "\n" +
                "}\n" +
                "\n" +
                "table{\n" +
                "\twidth:80%;\n" +
                "\tmargin:1% auto;\n" +
                "\tborder: solid 1px #696969;\n" +
                "\tborder-collapse: collapse;\n" +
                "\n" +
                "}\n" +
                "td,tr{\n" +
                "\tborder: solid 1px #696969;\n" +
                "\tpadding: 1%;\n" +
                "}\n" +
                ".td-chkbox{\n" +
                "\twidth:50px;\n" +
                "\n" +
                "}\n" +
                "#td-01 div{\n" +
                "\twidth:65%;\n" +
                "\tborder: solid 1px #ffd700;\n" +
                "\tmargin:1% auto;\n" +
                "\tpadding:1%;\n" +
                "\ttext-align:center;\n" +
                "\tcursor: pointer;\n" +
                "\n" +
                "}\n" +
                "\n" +
                "#appstart{\n" +
                "\twidth:40%;\n" +
                "\tmargin:2% auto;\n" +
                "\tpadding:1%;\n" +
                "\ttext-align:center;\n" +
                "\tborder-radius:2px;\n" +
                "\tletter-spacing:0.1em;\n" +
                "}\n" +
                ".off{\n" +
                "\tborder: solid 1px #696969;\n" +
                "\tbackground-color:#696969;\n" +
                "\tcursor:default;\n" +
                "}\n" +
                ".on{\n" +
                "\tborder: solid 1px #000080;\n" +
                "\tbackground-color:#000080;\n" +
                "\tcursor: pointer;\n" +
                "}\n" +
                "\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<section>\n" +
                "\n" +
                "<div id=\"div1\">\n" +
                "This application implements a system for in-game transactions. However, using it is not required to finish the game.\n" +
                "In-game transactions merely allow access to convenient items, special equipment, etc. for further enjoyment of the game.\n" +
                "<br>\n" +
                "<br>\n" +
                "* In order to use this application, you must confirm all of the following items.\n" +
                "(Each box that is ticked will be deemed as confirmed and accepted.)\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "\n" +
                "<table >\n" +
                "<tr>\n" +
                "<td class='td-chkbox'><input type='checkbox' id='checkbox1' onclick=\"check()\"></td>\n" +
                "<td id='td-01'> I have read and accepted the End User License Agreement and Privacy Policy and Notice.\n" +
                "<br>\n" +
                "<div  onclick='eula_btn();'>End User License Agreement (EULA) and Privacy Policy and Notice <br>(Ver.20210610)</div>\n" +
                "</td>\n" +
                "</tr>\n" +
                "</table>\n" +
                "\n" +
                "\n" +
                "<div id='appstart' class='off' onclick='appstart_btn();'>Proceed</div>\n" +
                "\n" +
                "</section>\n" +
                "\n" +
                "\n" +
                "\n" +
                "<script>\n" +
                "<!--\n" +
                "\n" +
                "function check(){\n" +
                "\tlet e = document.getElementById('checkbox1');\n" +
                "\n" +
                "\tlet e_btn = document.getElementById('appstart');\n" +
                "\n" +
                "\tif(e.checked ){\n" +
                "\t  e_btn.classList.add(\"on\");\n" +
                "\t  e_btn.classList.remove(\"off\");\n" +
                "\t}\n" +
                "\telse if(!e_btn.classList.contains(\"off\")){\n" +
                "\t\te_btn.classList.add(\"off\");\n" +
                "\t\te_btn.classList.remove(\"on\");\n" +
                "\t}\n" +
                "\n" +
                "}\n" +
                "\n" +
                "\n" +
                "function get_os(){\n" +
                "\tvar ua = window.navigator.userAgent;\n" +
                "\n" +
                "\tif(ua.indexOf('Android') > 0) {\n" +
                "\t\treturn 'Android';\n" +
                "\t}\n" +
                "\telse{\n" +
                "\t\treturn 'iOS';\n" +
                "\t}\n" +
                "}\n" +
                "\n" +
                "\n" +
                "function appstart_btn(){//同意する\n" +
                "\tlet e = document.getElementById('checkbox1');\n" +
                "\n" +
                "\tif(!e.checked ){\n" +
                "\t\treturn false;\n" +
                "\t}\n" +
                "\n" +
                "\tos = get_os();\n" +
                "\tif(os == 'iOS'){\n" +
                "\t\twindow.webkit.messageHandlers.Agree.postMessage(\"adtargeting=true,age=true\");\n" +
                "\t}\n" +
                "\telse if(os == 'Android'){\n" +
                "\t\tkemcoEulaAndroid.Agree(\"adtargeting=true,age=true\");\n" +
                "\t}\n" +
                "}\n" +
                "function eula_btn(){//EULA表示\n" +
                "\tos = get_os();\n" +
                "\tif(os == 'iOS'){\n" +
                "\t\twindow.webkit.messageHandlers.Viewprivacypolicy.postMessage(\"\");\n" +
                "\t}\n" +
                "\telse if(os == 'Android'){\n" +
                "\t\tkemcoEulaAndroid.Viewprivacypolicy(\"\");\n" +
                "\t}\n" +
                "}\n" +
                "-->\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>\n" +
                "<!--end-->\n" +
                "<!--eula_agreement_confirmation_ja.html-->\n" +
                "<!DOCTYPE html>\n" +
                "<html lang=\"ja\">\n" +
                "<head>\n" +
                "<meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "<title></title>\n" +
                "<style>\n" +
                "body{\n" +
                "\tfont-size:small;\n" +
                "\tbackground-color:#000;\n" +
                "\tcolor:#fff;\n" +
                "}\n" +
                "#div1{\n" +
                "\tborder:solid 1px #696969;\n" +
                "\tmargin:2%;\n" +
                "\tpadding:1%;\n" +
                "\ttext-align:center;\n" +
                "\n" +
                "}\n" +
                "\n" +
                "table{\n" +
                "\twidth:80%;\n" +
                "\tmargin:1% auto;\n" +
                "\tborder: solid 1px #696969;\n" +
                "\tborder-collapse: collapse;\n" +
                "\n" +
                "}\n" +
                "td,tr{\n" +
                "\tborder: solid 1px #696969;\n" +
                "\tpadding: 1%;\n" +
                "}\n" +
                ".td-chkbox{\n" +
                "\twidth:50px;\n" +
                "\n" +
                "}\n" +
                "#td-01 div{\n" +
                "\twidth:65%;\n" +
                "\tborder: solid 1px #ffd700;\n" +
                "\tmargin:1% auto;\n" +
                "\tpadding:1%;\n" +
                "\ttext-align:center;\n" +
                "\tcursor: pointer;\n" +
                "\n" +
                "}\n" +
                "\n" +
                "#appstart{\n" +
                "\twidth:40%;\n" +
                "\tmargin:2% auto;\n" +
                "\tpadding:1%;\n" +
                "\ttext-align:center;\n" +
                "\tborder-radius:2px;\n" +
                "\tletter-spacing:0.1em;\n" +
                "}\n" +
                ".off{\n" +
                "\tborder: solid 1px #696969;\n" +
                "\tbackground-color:#696969;\n" +
                "\tcursor:default;\n" +
                "}\n" +
                ".on{\n" +
                "\tborder: solid 1px #000080;\n" +
                "\tbackground-color:#000080;\n" +
                "\tcursor: pointer;\n" +
                "}\n" +
                "\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<section>\n" +
                "\n" +
                "<div id=\"div1\">\n" +
                "このアプリには追加課金要素が含まれていますが追加課金なしでも本編を最後までプレイすることができます。\n" +
                "追加課金によって便利なアイテムや特別な装備などが利用でき、アプリをより快適に楽しむことができます。<br>\n" +
                "<br>\n" +
                "※本アプリをプレイするには以下の項目を全て確認して頂く必要があります。<br>\n" +
                "（各項目のチェックボックスにチェックを入れることにより確認をして意思を表明されたものとみなします。）\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "\n" +
                "<table >\n" +
                "<tr>\n" +
                "<td class='td-chkbox'><input type='checkbox' id='checkbox1' onclick=\"check()\"></td>\n" +
                "<td id='td-01'>私は、エンドユーザーライセンス同意書とプライバシーポリシー及びノーティスを確認し、その内容に同意します。\n" +
                "<br>\n" +
                "<div  onclick='eula_btn();'>エンドユーザーライセンス同意書とプライバシーポリシー及びノーティス<br>(Ver.20210610)</div>\n" +
                "</td>\n" +
                "</tr>\n" +
                "</table>\n" +
                "\n" +
                "\n" +
                "<div id='appstart' class='off' onclick='appstart_btn();'>アプリを開始する</div>\n" +
                "\n" +
                "</section>\n" +
                "\n" +
                "\n" +
                "\n" +
                "<script>\n" +
                "<!--\n" +
                "\n" +
                "function check(){\n" +
                "\tlet e = document.getElementById('checkbox1');\n" +
                "\n" +
                "\tlet e_btn = document.getElementById('appstart');\n" +
                "\n" +
                "\tif(e.checked ){\n" +
                "\t  e_btn.classList.add(\"on\");\n" +
                "\t  e_btn.classList.remove(\"off\");\n" +
                "\t}\n" +
                "\telse if(!e_btn.classList.contains(\"off\")){\n" +
                "\t\te_btn.classList.add(\"off\");\n" +
                "\t\te_btn.classList.remove(\"on\");\n" +
                "\t}\n" +
                "\n" +
                "}\n" +
                "\n" +
                "\n" +
                "function get_os(){\n" +
                "\tvar ua = window.navigator.userAgent;\n" +
                "\n" +
                "\tif(ua.indexOf('Android') > 0) {\n" +
                "\t\treturn 'Android';\n" +
                "\t}\n" +
                "\telse{\n" +
                "\t\treturn 'iOS';\n" +
                "\t}\n" +
                "\n" +
                "}\n" +
                "\n" +
                "\n" +
                "function appstart_btn(){//同意する\n" +
                "\tlet e = document.getElementById('checkbox1');\n" +
                "\n" +
                "\tif(!e.checked){\n" +
                "\t\treturn false;\n" +
                "\t}\n" +
                "\n" +
                "\tos = get_os();\n" +
                "\tif(os == 'iOS'){\n" +
                "\t\twindow.webkit.messageHandlers.Agree.postMessage(\"adtargeting=true,age=true\");\n" +
                "\t}\n" +
                "\telse if(os == 'Android'){\n" +
                "\t\tkemcoEulaAndroid.Agree(\"adtargeting=true,age=true\");\n" +
                "\t}\n" +
                "}\n" +
                "function eula_btn(){//EULA表示\n" +
                "\tos = get_os();\n" +
                "\tif(os == 'iOS'){\n" +
                "\t\twindow.webkit.messageHandlers.Viewprivacypolicy.postMessage(\"\");\n" +
                "\t}\n" +
                "\telse if(os == 'Android'){\n" +
                "\t\tkemcoEulaAndroid.Viewprivacypolicy(\"\");\n" +
                "\t}\n" +
                "\telse{\n" +
                "\t\talert(\"error!\");\n" +
                "\t}\n" +
                "}\n" +
                "-->\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>\n" +
                "<!--end-->\n" +
                "<!--EOF-->";
    }
}
