/*
 * Tests the room screen against the local Node chat server that Host starts once per run. Each
 * test opens a MessageRoomActivity on that server and waits for its connected toast. Many tests
 * also add a second socket.io client as another user. That client's client count and room message
 * events are collected in got and matched by otherGot. After each test the other client
 * disconnects and every room screen opened through Host is driven to destroy, so the next test
 * starts with no leftover members in the server's rooms.
 */
package com.jalterel.globalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Socket callback threads add entries while the test thread iterates over them, which a
     * copy-on-write list allows. Each entry is the event name followed by that event's arguments.
     */
    private final List<Object[]> got = new CopyOnWriteArrayList<>();
    private Socket other;
    private ActivityController<MessageRoomActivity> room;

    @Before
    public void server() throws Exception {
        Host.server();
    }

    @After
    public void leave() {
        if (other != null) {
            other.disconnect();
        }
        Host.closeRooms();
    }

    private MessageRoomActivity enter(String name) throws Exception {
        room = Host.openRoom(Host.roomIntent(name, Host.ROOMS_A));
        // Returns only after the connected toast, so counts and lines checked later come from a
        // socket that has already connected.
        Host.waitFor(() -> ShadowToast.showedToast("Successfully Connected"));
        return room.get();
    }

    private boolean otherGot(String event, Object... args) {
        for (Object[] e : got) {
            // Matches when the names agree and the given args equal the first args.length received
            // arguments. For example, otherGot("client count", "Lobby", 2) matches an entry
            // [client count, Lobby, 2], even if it has further trailing arguments.
            if (e[0].equals(event) && Arrays.asList(args).equals(Arrays.asList(e).subList(1, args.length + 1))) {
                return true;
            }
        }
        return false;
    }

    private void otherUser(String name) throws Exception {
        other = Host.otherUser(name);
        // The handlers are registered before connect, so nothing that follows the queued join is
        // missed. Each lambda captures its own loop's event name to tag its entries.
        for (String event : new String[] {"client count", "room message"}) {
            other.on(event, args -> {
                Object[] e = new Object[args.length + 1];
                e[0] = event;
                System.arraycopy(args, 0, e, 1, args.length);
                got.add(e);
            });
        }
        other.connect();
    }

    private ListView lines() {
        return (ListView) room.get().findViewById(R.id.messagesContainer);
    }

    private Message lastLine() {
        return (Message) lines().getItemAtPosition(lines().getCount() - 1);
    }

    @Test
    public void aRoomScreenJoinsItsRoomAndLeavesOnPause() throws Exception {
        otherUser("Lobby");
        // The other client must first be counted alone, so the later 2 and 1 can only come from
        // the screen joining and pausing.
        Host.waitFor(() -> otherGot("client count", "Lobby", 1));
        // The screen enters as lowercase lobby, yet the count the other client sees for Lobby must
        // still rise to 2.
        enter("lobby");
        Host.waitFor(() -> otherGot("client count", "Lobby", 2));
        // Cleared so the wait below cannot be met by the count of 1 recorded before the screen
        // joined.
        got.clear();
        room.pause();
        Host.waitFor(() -> otherGot("client count", "Lobby", 1));
    }

    @Test
    public void theTitleFollowsTheOnlineCount() throws Exception {
        MessageRoomActivity lobby = enter("Lobby");
        otherUser("Lobby");
        // The title is the room name plus the server's count, for example Lobby (2 Online) while
        // both clients are in and Lobby (1 Online) after the other one leaves.
        Host.waitFor(() -> lobby.getTitle().toString().equals("Lobby (2 Online)"));
        other.disconnect();
        Host.waitFor(() -> lobby.getTitle().toString().equals("Lobby (1 Online)"));
    }

    @Test
    public void countsForOtherRoomsAndAVipRoomsNamesakeAreIgnored() throws Exception {
        MessageRoomActivity vip = enter("Global (VIP)");
        // Reads the private mSocket field by reflection so the room's first client count listener
        // can be called directly, without the server.
        Field socket = MessageRoomActivity.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        Emitter.Listener counts = ((Socket) socket.get(vip)).listeners("client count").get(0);
        // Counts for Global, the room the VIP name starts with, and for Japan leave the title at
        // 1. A count for global (VIP), which matches ignoring case, sets it to Global (VIP) (3
        // Online).
        counts.call("Global", 7);
        counts.call("Japan", 8);
        // The looper runs before each check so that any title change the listener posted to the
        // main thread has been applied.
        Host.idle(100);
        assertEquals("Global (VIP) (1 Online)", vip.getTitle().toString());
        counts.call("global (VIP)", 3);
        Host.idle(100);
        assertEquals("Global (VIP) (3 Online)", vip.getTitle().toString());
    }

    @Test
    public void aLineFromAnotherUserIsStoredAndShownOnce() throws Exception {
        enter("Lobby");
        otherUser("Lobby");
        Host.waitFor(() -> room.get().getTitle().toString().equals("Lobby (2 Online)"));
        // Sends the text, the user label and the room, in the same order the other client later
        // receives a room message.
        other.emit("send", "hi all", "Bob (bob)", "Lobby");
        Host.waitFor(() -> lines().getCount() == 1);
        assertEquals("Bob (bob)", lastLine().getUserName());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A line from someone else also vibrates the device; the shadow records the length of the
        // last vibration.
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);

        // The same text again from the same socket must leave one stored row, holding the sender's
        // socket id, and one shown line.
        other.emit("send", "hi all", "Bob (bob)", "Lobby");
        Host.idle(1000);
        List<Message> stored = new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllMessages();
        assertEquals("a repeat is refused", 1, stored.size());
        assertEquals(other.id(), stored.get(0).getSocket());
        assertEquals(1, lines().getCount());
    }

    @Test
    public void aGlobalNoticeShowsALineAndANotification() throws Exception {
        enter("Lobby");
        // A line typed on the server's standard input arrives as a line from Global and as
        // notification id 1.
        Host.typeOnServer("Server restarts soon");
        Host.waitFor(() -> lines().getCount() == 1);
        assertEquals("Global", lastLine().getUserName());
        assertEquals("Server restarts soon", lastLine().getMessage());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(1);
        assertEquals(R.drawable.example_appwidget_preview, notice.getSmallIcon().getResId());

        // Tapped after leaving the room: the room opens again
        room.pause().stop().destroy();
        // The notification's PendingIntent is not fired. Its saved intent is opened by hand, and a
        // title with 1 online shows that the new screen joined Lobby.
        ActivityController<MessageRoomActivity> tapped = Host.openRoom(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals("Lobby (1 Online)", tapped.get().getTitle().toString());
    }

    @Test
    public void sendShowsStoresAndEmitsTheLineButNotABlankOrARepeat() throws Exception {
        // With both names stored before entering, the user label becomes the display name followed
        // by the username in brackets: Alice (alice).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("displayname", "Alice").putString("username", "alice").commit();
        MessageRoomActivity lobby = enter("Lobby");
        otherUser("Lobby");
        Host.waitFor(() -> lobby.getTitle().toString().equals("Lobby (2 Online)"));
        EditText field = (EditText) lobby.findViewById(R.id.messageEdit);

        // Text made only of spaces counts as blank, and the send is refused with a toast.
        field.setText("   ");
        lobby.findViewById(R.id.chatSendButton).performClick();
        assertEquals("Please enter a message before sending!", ShadowToast.getTextOfLatestToast());

        field.setText("Hello there");
        lobby.findViewById(R.id.chatSendButton).performClick();
        // Right after the click, the field is empty and the line is already shown as the user's
        // own and stored. The other client then receives it as a room message.
        assertEquals("", field.getText().toString());
        assertEquals("Alice (alice)", lastLine().getUserName());
        assertTrue(lastLine().getIsme());
        assertEquals("Hello there", new DatabaseHandler(lobby).getAllMessages().get(0).getMessage());
        Host.waitFor(() -> otherGot("room message", "Hello there", "Alice (alice)", "Lobby"));

        // The same text in different case counts as a repeat of the newest line: it gets a toast
        // and the list stays at one line.
        field.setText("HELLO THERE");
        lobby.findViewById(R.id.chatSendButton).performClick();
        assertEquals("You just sent this message!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lines().getCount());
    }
}
