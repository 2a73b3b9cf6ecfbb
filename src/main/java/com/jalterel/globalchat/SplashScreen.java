/*
 * Splash activity that shows the app version, loads the chat room list in the background, then
 * opens ChatActivity. PrefetchData checks connectivity on the UI thread in onPreExecute.
 * doInBackground gets the room list from a primary URL, then a second URL, then the Constants
 * backup, builds Conversation objects and stores them in GlobalVariables. RecentChatFragment reads
 * that list on its first load. onPostExecute starts ChatActivity and closes this screen whether or
 * not the prefetch succeeded.
 */
package com.jalterel.globalchat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreen extends Activity {
    //flag for Internet Connection
    private boolean isConnected = false;
    /**
     * Given to GlobalVariables only after every room is built; RecentChatFragment later copies its
     * items into its own list.
     */
    private List<Conversation> conversationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Failure to read the package info or the version view only skips the version label and
        // does not stop the prefetch.
        try {
            //Retrieves the version of app by looking at Android Manifest
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView t = (TextView) findViewById(R.id.verText);
            t.setText("Version " + p.versionName);
        } catch (Exception e) {

        }
        /*Loading room data and check internet connection*/
        //execute the async to prefetch data
        new PrefetchData().execute();
    }

    /*
     * Async Task to do in background
     */
    private class PrefetchData extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before doInBackground, so the connection result is ready when the
         * background work begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            InternetCheck ic = new InternetCheck();
            isConnected = ic.checkConnection(getApplicationContext());
            if (isConnected) {
                System.out.println("We are connected to the internet!");
            } else {
                System.out.println("We failed to connect to the internet!");
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // global context variable
                GlobalVariables globalVariable = (GlobalVariables) getApplicationContext();


                String json;
                JSONObject j;
                JSONArray rooms;
                JSONArray desc;
                JSONArray img;
                JSONArray serv;
                if (isConnected) {
                    //gets the JSON Object from SEA server over HTTPSURLCONNECTION
                    try {
                        json = getJSON("https://sea.roomlist.example/list.html");
                        // Keeps only the text from the first "{" to the last "}". A null body or
                        // the exception text returned by getJSON throws here, which moves on to
                        // the second URL.
                        j = new JSONObject(json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1));
                        System.out.println("Room list retrieved from SEA server");
                        rooms = j.getJSONArray("rooms");
                        desc = j.getJSONArray("desc");
                        img = j.getJSONArray("img");
                        serv = j.getJSONArray("server");
                    } catch (Exception f) {
                        f.printStackTrace();
                        //if unsuccessful, gets the JSON Object from USA server over HTTPSURLCONNECTION
                        try {
                            json = getJSON("https://usa.roomlist.example/list.html");
                            j = new JSONObject(json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1));
                            System.out.println("Room list retrieved from USA server");
                            rooms = j.getJSONArray("rooms");
                            desc = j.getJSONArray("desc");
                            img = j.getJSONArray("img");
                            serv = j.getJSONArray("server");
                        } catch (Exception r) {
                            r.printStackTrace();
                            //if unsuccessful, gets the JSON Constants from Local Backup
                            System.out.println("Room list retrieved from Local Backup");
                            // Last fallback, used after both URLs fail; the same Constants arrays
                            // are used when there is no connection.
                            rooms = new JSONArray(Constants.rooms);
                            desc = new JSONArray(Constants.desc);
                            img = new JSONArray(Constants.img);
                            serv = new JSONArray(Constants.serv);
                        }
                    }
                } else {
                    //if no internet, gets the JSON Constants from Offline Backup
                    System.out.println("Room list retrieved from Offline Backup");
                    rooms = new JSONArray(Constants.rooms);
                    desc = new JSONArray(Constants.desc);
                    img = new JSONArray(Constants.img);
                    serv = new JSONArray(Constants.serv);
                }
                System.out.println(rooms);
                System.out.println(desc);
                System.out.println(img);
                System.out.println(serv);
                // rooms sets the count, and desc, img and server are read at the same index;
                // isNull also covers indexes past the end of a shorter array, which then get
                // default values.
                for (int i = 0; i < rooms.length(); i++) {
                    String rm = rooms.getString(i);
                    String ig = "";
                    String srv;
                    if (serv.isNull(i))
                        srv = "https://sea.roomlist.example:2053";
                    else
                        srv = serv.getString(i);
                    String ds;
                    if (desc.isNull(i))
                        ds = "Have a fun time chatting!";
                    else
                        ds = desc.getString(i);
                    Bitmap bm;
                    // Downloads an image only when connected and the entry is neither JSON null
                    // nor the string "null"; otherwise the bundled world drawable is used.
                    if (isConnected) {
                        if (img.isNull(i)) {
                            ig = "null";
                            bm = BitmapFactory
                                    .decodeResource(getResources(),
                                            R.drawable.world);
                        } else {
                            ig = img.getString(i);
                            if (ig.equals("null")) {
                                bm = BitmapFactory
                                        .decodeResource(getResources(),
                                                R.drawable.world);
                            } else {
                                bm = BitmapLogic.getBitmapFromURL(ig);
                            }
                        }
                    } else
                        bm = BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.world);
                    // Every prefetched room gets the same fixed time string as its fifth argument.
                    Conversation m = new Conversation(rm, ds, ig, srv, "12:00PM", bm);
                    conversationList.add(m);
                }
                // Reached only when the whole loop succeeds; any exception skips it and leaves the
                // global list unchanged, and RecentChatFragment then fetches the rooms itself if
                // that list is null.
                globalVariable.setConversationList(conversationList);
            } catch (Exception exception) {
                System.out.println("NOOOO " + exception.getMessage());
                exception.printStackTrace();
            }
            return null;
        }

        // Returns the response body, null for other status codes, or the exception text on failure
        private String getJSON(String url) {
            HttpsURLConnection c = null;
            try {
                URL u = new URL(url);
                c = (HttpsURLConnection) u.openConnection();
                c.connect();
                int status = c.getResponseCode();

                // Only 200 and 201 read the body; other codes fall through to return null after
                // the connection is closed.
                switch (status) {
                    case HttpsURLConnection.HTTP_OK:
                    case HttpsURLConnection.HTTP_CREATED:
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        return sb.toString();
                }

            } catch (Exception ex) {
                return ex.toString();
            } finally {
                if (c != null) {
                    try {
                        c.disconnect();
                    } catch (Exception ex) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground whether or not it stored rooms; finish
            // removes the splash screen from the back stack.
            Intent i = new Intent(SplashScreen.this, ChatActivity.class);
            startActivity(i);

            // close this activity
            finish();
        }

    }
}
