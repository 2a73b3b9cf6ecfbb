/*
 * Tests DatabaseHandler directly on the Robolectric app's database. Each added message has the
 * same user, date and room, so only the text, the socket and isMe vary between rows. addMessage's
 * boolean result shows whether a row was stored.
 */
package com.jalterel.globalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(context);

    /**
     * The id passed is always 0, yet rows read back as 1 and 2 in insertion order, so the database
     * assigns the ids.
     */
    private boolean add(String text, String socket, boolean isMe) {
        return db.addMessage(new Message(0, "Bob (bob)", text, "Dec 1, 2026", "Lobby", null, isMe, socket, null), context);
    }

    @Test
    public void theNewestTextIsRefusedOnlyFromTheSameSocket() {
        // A row is refused only when its text and a non-null socket both match the newest row. A
        // second hi from b fails, while a null socket on either side or a new text is stored,
        // leaving five rows from six tries.
        assertTrue(add("hi", "a", false));
        assertTrue("another user", add("hi", "b", false));
        assertFalse(add("hi", "b", false));
        assertTrue("this socket null", add("hi", null, true));
        assertTrue("the newest row's socket null", add("hi", "c", false));
        assertTrue("another text", add("bye", "c", false));
        assertEquals(5, db.getMessagesCount());
    }

    @Test
    public void messagesReadBackAsStored() {
        add("mine", null, true);
        add("theirs", "s1", false);
        List<Message> all = db.getAllMessages();
        assertTrue(all.get(0).getIsme());
        assertFalse(all.get(1).getIsme());
        assertEquals("s1", all.get(1).getSocket());
        assertEquals("Lobby", all.get(1).getRoom());
        assertEquals("Dec 1, 2026", all.get(1).getDate());
        assertEquals("theirs", db.getMessage(2).getMessage());
    }
}
