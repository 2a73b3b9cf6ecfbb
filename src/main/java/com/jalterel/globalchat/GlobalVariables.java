package com.jalterel.globalchat;

import android.app.Application;

import java.util.List;

/**
 * App-wide state: the room list prefetched by SplashScreen, whether RecentChatFragment has yet to
 * load it, and the interstitial count shared by every room.
 */
public class GlobalVariables extends Application {

    private List<Conversation> conversationList;
    private boolean firstLoad = true;
    private int interAdLoaded = 0;

    public List<Conversation> getConversationList() {
        return conversationList;
    }

    public void setConversationList(List<Conversation> conversationList) {
        this.conversationList = conversationList;
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public int getInterAdLoaded() {
        return interAdLoaded;
    }

    public void setInterAdLoaded(int interAdLoaded) {
        this.interAdLoaded = interAdLoaded;
    }
}
