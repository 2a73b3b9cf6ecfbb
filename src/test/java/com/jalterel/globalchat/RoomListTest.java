/*
 * Robolectric tests for the recent-room list inside ChatActivity. open builds the activity, finds
 * its RecyclerView and idles so rows are laid out. Tests then read row text and images, call
 * refreshItems on the RecentChatFragment, swap the room-list host names through Host, and toggle
 * connectivity to check the offline and back-online notices.
 */
package com.jalterel.globalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RoomListTest {

    private ChatActivity chat;
    private RecyclerView list;

    @Before
    public void server() throws Exception {
        Host.server();
    }

    private void open() throws Exception {
        // setup drives the activity through create, start and resume, so rows exist for
        // getChildAt.
        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        list = (RecyclerView) chat.findViewById(R.id.recent_chat_recycler_view);
        Host.idle(200);
    }

    private RecentChatFragment fragment() {
        return (RecentChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.recentChatFragment);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void roomListShowsThePrefetchedRoomsOneRowEach() throws Exception {
        // Host.launch runs before open, so the six rooms are present at once; without it, as in
        // the next test, the list must be waited for.
        Host.launch();
        open();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Singapore", text(3, R.id.title));
        assertEquals("The little red dot", text(3, R.id.preview));
        assertEquals("12:00PM", text(3, R.id.time));
        assertNotNull(((ImageView) list.getChildAt(3).findViewById(R.id.displayPic)).getDrawable());
        // Exactly one item decoration is present, the one that draws the row dividers.
        assertEquals("dividers", 1, list.getItemDecorationCount());
    }

    @Test
    public void withoutAPrefetchTheListFetchesItself() throws Exception {
        open();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 6);
        Host.idle(200);
        assertEquals("Global", text(0, R.id.title));
        assertEquals("Active", text(0, R.id.time));
    }

    @Test
    public void refreshReplacesTheRoomsFromTheServers() throws Exception {
        Host.launch();
        open();
        // The host names are changed only for the refresh and restored in finally, so a failed
        // wait does not leave later tests on the two-room set.
        Host.hosts("usa.roomlist.example", "rooms-b.example");
        try {
            fragment().refreshItems();
            Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        } finally {
            Host.hosts(Host.NAMES);
        }
        Host.idle(200);
        assertEquals("America", text(0, R.id.title));
        assertEquals("Active", text(1, R.id.time));
    }

    @Test
    public void networkNoticeShowsWhenOfflineAndWhenBack() throws Exception {
        open();
        // The back-online notice is absent at first, so its later appearance comes from the second
        // checkConnection.
        assertFalse(Host.texts(chat.getWindow().getDecorView()).contains("Connected to the internet"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after going offline.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        Host.offline();
        fragment().checkConnection();
        Host.idle(500);
        assertTrue(Host.texts(chat.getWindow().getDecorView()).contains("Failed to connect to the internet"));
        Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        fragment().checkConnection();
        Host.idle(500);
        assertTrue(Host.texts(chat.getWindow().getDecorView()).contains("Connected to the internet"));
    }
}
