package com.jalterel.globalchat;

import android.graphics.Bitmap;

/**
 * One room of the room list: its name, description, image url, chat server, time label and image.
 */
public class Conversation {

    private String title, preview, imgUrl, serv, time;
    private Bitmap bm;

    public Conversation(String title, String preview, String imgUrl, String serv, String time, Bitmap bm) {
        this.title = title;
        this.preview = preview;
        this.imgUrl = imgUrl;
        this.serv = serv;
        this.time = time;
        this.bm = bm;
    }

    public String getTitle() {
        return title;
    }

    public String getPreview() {
        return preview;
    }

    public String getServ() {
        return serv;
    }

    public String getTime() {
        return time;
    }

    public Bitmap getBm() {
        return bm;
    }
}
