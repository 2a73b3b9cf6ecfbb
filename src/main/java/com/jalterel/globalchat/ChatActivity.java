/*
 * Builds the main screen only by inflating activity_chat after the superclass setup; the activity
 * keeps no fields or state of its own.
 */
package com.jalterel.globalchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Main screen: holds RecentChatFragment, the room list.
 */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
    }
}
