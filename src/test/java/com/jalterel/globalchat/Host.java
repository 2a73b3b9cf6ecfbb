package com.jalterel.globalchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as Android and the user would: run the main looper, open screens, read them,
 * and start the server stand-in (stubs/server.js), with a second chat client as another user.
 */
class Host {

    static final String ROOMS_A = "https://rooms-a.example:3000";
    static final String[] NAMES = {"sea.roomlist.example", "usa.roomlist.example", "rooms-a.example", "rooms-b.example"};

    /** Starts the stand-in once for the whole run; kept in the system properties, which every sandbox shares. */
    static synchronized void server() throws Exception {
        if (System.getProperties().get("globalchat.server") != null) {
            return;
        }
        Process server = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.getProperties().put("globalchat.server", server);
        hosts(NAMES);
        // Name lookups follow each change of target/hosts at once
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    /** Types a line on the stand-in's standard input. */
    static void typeOnServer(String line) throws Exception {
        OutputStream in = ((Process) System.getProperties().get("globalchat.server")).getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Maps only these names to this machine (the JVM reads target/hosts on each lookup). */
    static void hosts(String... names) throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (String name : names) {
            hosts.append("127.0.0.1 ").append(name).append('\n');
        }
        Files.write(Paths.get("target/hosts"), hosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper for about this long, its clock moving five times as fast. */
    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches the app from SplashScreen; returns the intent of the screen it opens. */
    static Intent launch() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    static Intent roomIntent(String room, String serv) {
        return new Intent(RuntimeEnvironment.getApplication(), MessageRoomActivity.class).putExtra("room", room).putExtra("serv", serv);
    }

    private static final List<ActivityController<MessageRoomActivity>> rooms = new ArrayList<>();

    /** Opens a room screen as the app does, inside ChatActivity's task, where it is not the root. */
    static ActivityController<MessageRoomActivity> openRoom(Intent intent) {
        ActivityController<MessageRoomActivity> room = Robolectric.buildActivity(MessageRoomActivity.class, intent);
        shadowOf(room.get()).setIsTaskRoot(false);
        rooms.add(room);
        return room.setup();
    }

    /** Leaves the room screens still open, so that their sockets leave the stand-in's rooms. */
    static void closeRooms() {
        for (ActivityController<MessageRoomActivity> room : rooms) {
            if (!room.get().isDestroyed()) {
                room.pause().stop().destroy();
            }
        }
        rooms.clear();
    }

    /** Another user: a socket of its own, to join the room once connected. */
    static Socket otherUser(String room) throws Exception {
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        Socket socket = IO.socket(ROOMS_A, opts);
        socket.emit("join room", room);
        return socket;
    }

    /** The texts of the visible TextViews under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
