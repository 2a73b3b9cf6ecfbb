package com.jalterel.globalchat;

import android.graphics.Bitmap;

/**
 * One room of the room list: its name, description, chat server, time label and image. The image
 * url is taken but not kept, since nothing reads it back.
 */
public class Conversation {

    private String title, preview, serv, time;
    private Bitmap bm;

    public Conversation(String title, String preview, String imgUrl, String serv, String time, Bitmap bm) {
        this.title = title;
        this.preview = preview;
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
