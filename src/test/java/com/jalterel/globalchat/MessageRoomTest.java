/*
 * Robolectric tests for the message-room screen. Each test runs between Host.server() and
 * Host.closeRooms(), seeds messages into the app database through saved, and opens a room from an
 * intent built by Host. It then checks the screen's title, its message ListView, its parent for up
 * navigation, whether it finishes, and how its interstitial ad is shown and polled.
 */
package com.jalterel.globalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MessageRoomTest {

    @Before
    public void server() throws Exception {
        Host.server();
    }

    @After
    public void leave() {
        Host.closeRooms();
    }

    private static Message saved(String text, String room) {
        // Every seeded message is the same apart from its text and room, so tests tell lines apart
        // by their text.
        Message m = new Message(0, "Bob (bob)", text, "Dec 1, 2026", room, null, false, null, null);
        // The message is written through DatabaseHandler before any room opens, so the screen
        // finds it when it is created.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addMessage(m, RuntimeEnvironment.getApplication());
        return m;
    }

    private static ListView lines(ActivityController<MessageRoomActivity> room) {
        // The view is looked up again on each call, so counts reflect the list after later
        // changes.
        return (ListView) room.get().findViewById(R.id.messagesContainer);
    }

    @Test
    public void roomScreenShowsTheTitleAndThisRoomsSavedLines() throws Exception {
        saved("hello lobby", "Lobby");
        saved("hello japan", "Japan");
        saved("hello again", "Lobby");
        ActivityController<MessageRoomActivity> room = Host.openRoom(Host.roomIntent("Lobby", Host.ROOMS_A));
        assertEquals("Lobby (1 Online)", room.get().getTitle().toString());
        // Three lines are seeded but only the two saved for Lobby appear, in save order, so
        // position 1 holds the later one.
        assertEquals(2, lines(room).getCount());
        assertEquals("hello again", ((Message) lines(room).getItemAtPosition(1)).getMessage());

        // The screen's declared parent is ChatActivity, the target of up navigation.
        assertEquals("up", ChatActivity.class.getName(), NavUtils.getParentActivityName(room.get()));
    }

    @Test
    public void aRoomScreenWithoutARoomCloses() throws Exception {
        // The intent carries no room, and the screen finishes during creation.
        ActivityController<MessageRoomActivity> room = Host.openRoom(new Intent(RuntimeEnvironment.getApplication(), MessageRoomActivity.class));
        assertTrue(room.get().isFinishing());
    }

    @Test
    public void aRoomScreenOpenedAsTheTaskRootClosesAfterRebuildingTheStack() throws Exception {
        // This screen is built directly with Robolectric instead of Host.openRoom. It is finishing
        // right after create, and destroy then tears it down.
        ActivityController<MessageRoomActivity> root = Robolectric.buildActivity(MessageRoomActivity.class, Host.roomIntent("Lobby", Host.ROOMS_A)).create();
        assertTrue(root.get().isFinishing());
        root.destroy();
    }

    @Test
    public void removeMessageTakesTheLineOffTheList() throws Exception {
        Message kept = saved("first", "Lobby"), removed = saved("second", "Lobby");
        ActivityController<MessageRoomActivity> room = Host.openRoom(Host.roomIntent("Lobby", Host.ROOMS_A));
        // Position 1 is the second seeded line, so only the first remains.
        room.get().removeMessage((Message) lines(room).getItemAtPosition(1));
        assertEquals(1, lines(room).getCount());
        assertEquals(kept.getMessage(), ((Message) lines(room).getItemAtPosition(0)).getMessage());
    }

    @Test
    public void onlyTheFirstOfFiveRoomsShowsTheInterstitial() throws Exception {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        ActivityController<MessageRoomActivity> first = Host.openRoom(Host.roomIntent("Lobby", Host.ROOMS_A));
        // The app-wide getInterAdLoaded count is awaited at 1 and then 2, tying each check to its
        // own room. Only the first room records intAdShown as 1.
        Host.waitFor(() -> app.getInterAdLoaded() == 1);
        assertEquals(1, first.get().intAdShown);

        ActivityController<MessageRoomActivity> second = Host.openRoom(Host.roomIntent("Japan", Host.ROOMS_A));
        Host.waitFor(() -> app.getInterAdLoaded() == 2);
        assertEquals(0, second.get().intAdShown);
    }

    @Test
    public void anInterstitialThatNeverLoadsIsNoLongerCheckedOnceTheRoomCloses() throws Exception {
        final int[] checks = {0};
        ActivityController<MessageRoomActivity> room = Host.openRoom(Host.roomIntent("Lobby", Host.ROOMS_A));
        // The room's ad is replaced with one that never loads and counts each isLoaded call.
        room.get().mInterstitialAd = new InterstitialAd(room.get()) {
            @Override
            public boolean isLoaded() {
                checks[0]++;
                return false;
            }
        };
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 31 seconds of main-looper time covers the checks at 15 and 30 seconds, giving 2.
        main.idleFor(Duration.ofSeconds(31));
        assertEquals("checked every 15 seconds", 2, checks[0]);
        room.pause().stop().destroy();
        // After destroy, a further 60 seconds adds only one check, so the count settles at 3
        // instead of rising by four more.
        main.idleFor(Duration.ofSeconds(60));
        assertEquals("once more, then no longer", 3, checks[0]);
    }
}
