/*
 * Tests tapping a room in ChatActivity's list. The application's room list is set to a single
 * Lobby entry before the activity is built. With no stored name, a tap starts nothing and opens a
 * dialog. Its positive button saves the name under both preference keys, then starts
 * MessageRoomActivity with the room and server as extras.
 */
package com.jalterel.globalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EnterRoomTest {

    private RecyclerView list;
    private SharedPreferences prefs;

    @Before
    public void roomList() throws Exception {
        // As SplashScreen leaves it
        ((GlobalVariables) RuntimeEnvironment.getApplication()).setConversationList(Arrays.asList(
                new Conversation("Lobby", "Say hello", "null", Host.ROOMS_A, "12:00PM", null)));
        // Built only after the room list is set; the idle then lets the RecyclerView lay out its
        // row before a test taps child 0.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        list = (RecyclerView) chat.findViewById(R.id.recent_chat_recycler_view);
        Host.idle(200);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private Intent tapLobby() throws Exception {
        // Child 0 is the only laid-out row, the Lobby entry.
        list.getChildAt(0).findViewById(R.id.conversationPreviewHolder).performClick();
        Host.idle(100);
        // Null when the tap only opened the name dialog instead of starting a room.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertOpensLobby(Intent intent) {
        assertEquals(MessageRoomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Lobby", intent.getStringExtra("room"));
        assertEquals(Host.ROOMS_A, intent.getStringExtra("serv"));
    }

    @Test
    public void aFirstTapAsksForANameThenEntersTheRoom() throws Exception {
        assertNull(tapLobby());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains("Enter a Username"));
        ((EditText) ((ViewGroup) prompt.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Alice");
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals("Alice", prefs.getString("displayname", null));
        assertEquals("Alice", prefs.getString("username", null));
        assertEquals("Welcome, Alice", ShadowToast.getTextOfLatestToast());
        assertOpensLobby(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The second tap finds the name stored, so it enters directly, and the toast names the
        // user instead of welcoming them.
        assertOpensLobby(tapLobby());
        assertEquals("Entering Lobby as Alice", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eitherStoredNameSkipsThePrompt() throws Exception {
        // Only username is stored and displayname stays absent, yet that alone is enough to skip
        // the dialog.
        prefs.edit().putString("username", "bob").commit();
        assertOpensLobby(tapLobby());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
