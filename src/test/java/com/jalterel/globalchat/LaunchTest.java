/*
 * Tests SplashScreen's launch against the local server. The launch shows the version, stores the
 * prefetched rooms in GlobalVariables and then starts ChatActivity. Tests narrow the set of host
 * names that resolve locally through Host.hosts, and the After step maps every name again so later
 * tests reach all servers. Rooms come from the first list server that answers, otherwise from the
 * app's built-in list of 11. A downloaded image is 64 pixels wide, while a room without an image,
 * or any room when offline, gets a 96-wide bitmap.
 */
package com.jalterel.globalchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void server() throws Exception {
        Host.server();
    }

    @After
    public void mapAllNames() throws Exception {
        Host.hosts(Host.NAMES);
    }

    /**
     * Reads what the last launch left in the application; each launch replaces it.
     */
    private static List<Conversation> prefetched() {
        return ((GlobalVariables) RuntimeEnvironment.getApplication()).getConversationList();
    }

    private static List<String> titles(List<Conversation> rooms) {
        List<String> titles = new ArrayList<>();
        for (Conversation room : rooms) {
            titles.add(room.getTitle());
        }
        return titles;
    }

    @Test
    public void launchShowsTheVersionPrefetchesTheRoomsAndOpensTheRoomList() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.verText)).getText().toString());
        Host.waitFor(splash::isFinishing);
        assertEquals(ChatActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        List<Conversation> rooms = prefetched();
        assertEquals(Arrays.asList("Global", "Global (VIP)", "Lobby", "Singapore", "Japan", "India"), titles(rooms));
        // Positions 3 and 4 follow the title order asserted just above.
        Conversation singapore = rooms.get(3), japan = rooms.get(4);
        assertEquals("The little red dot", singapore.getPreview());
        assertEquals("https://rooms-b.example:3000", singapore.getServ());
        assertEquals("12:00PM", singapore.getTime());
        assertEquals("the downloaded flag", 64, singapore.getBm().getWidth());
        assertEquals("Have a fun time chatting!", japan.getPreview());
        assertEquals("world, for a room without an image", 96, rooms.get(2).getBm().getWidth());
    }

    @Test
    public void roomListComesFromSeaElseUsaElseConstantsAndOfflineFromConstants() throws Exception {
        // Only the second list host and one room server resolve, so that list, America then
        // Brazil, is used, and Brazil's image is still downloaded.
        Host.hosts("usa.roomlist.example", "rooms-b.example");
        Host.launch();
        assertEquals(Arrays.asList("America", "Brazil"), titles(prefetched()));
        Conversation brazil = prefetched().get(1);
        assertEquals("Have a fun time chatting!", brazil.getPreview());
        assertEquals("https://sea.roomlist.example:2053", brazil.getServ());
        assertEquals(64, brazil.getBm().getWidth());

        // With no list host resolving, the built-in 11 rooms are used, and Brazil, the eleventh,
        // still gets a downloaded image.
        Host.hosts("rooms-b.example");
        Host.launch();
        List<Conversation> constants = prefetched();
        assertEquals(11, constants.size());
        assertEquals("Brazil", constants.get(10).getTitle());
        assertEquals(64, constants.get(10).getBm().getWidth());

        Host.hosts(Host.NAMES);
        // Every name resolves again, but with no active network the built-in list is used without
        // downloads, so the titles match the previous case and Brazil's image is 96 wide.
        Host.offline();
        Host.launch();
        List<Conversation> offline = prefetched();
        assertEquals(titles(constants), titles(offline));
        assertEquals("no download offline", 96, offline.get(10).getBm().getWidth());
    }
}
