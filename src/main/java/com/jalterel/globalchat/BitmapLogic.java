package com.jalterel.globalchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads room images.
 */
public class BitmapLogic {

    // Returns the decoded image, or null when the download or decoding fails
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(input);
            input.close();
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
