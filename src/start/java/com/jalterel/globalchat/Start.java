/*
 * Drives the app from SplashScreen as one JUnit run under Robolectric. Robolectric only records
 * startActivity calls, so each next screen is built here from its recorded intent. After each
 * step, show prints the visible texts and any new toast and saves a numbered PNG. Without a room
 * property the run stops at the room list.
 */
package com.jalterel.globalchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the app from its launcher under Robolectric, doing only the host's
 * part: it opens the activities that the app starts, taps what a user would, and shows each screen
 * as its visible texts and a PNG under target/screens. Run by ./start.sh, not by the tests.
 * Properties: room, name, line (what to tap, answer and send) and seconds (time to stay in the room).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /**
     * screens numbers the PNG files in order; toasts holds the toast count last printed, so show
     * and the wait loop in run can tell when a new toast appears.
     */
    private int screens, toasts;

    @Test
    public void run() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        show("splash", splash.get(), null);
        // Polls in 100 ms steps, at most 300 times (about 30 seconds), until SplashScreen finishes
        // itself.
        for (int i = 0; i < 300 && !splash.get().isFinishing(); i++) {
            idle(100);
        }
        // Built from the intent SplashScreen recorded and marked as task root, since it is the
        // app's first screen after the splash.
        Activity chat = open(shadowOf(splash.get()).getNextStartedActivity(), true);
        idle(1000);
        show("room list", chat, null);

        String room = System.getProperty("room", "");
        if (room.isEmpty()) {
            return;
        }
        RecyclerView rooms = (RecyclerView) chat.findViewById(R.id.recent_chat_recycler_view);
        // Scrolling to each position makes the RecyclerView bind a holder for it, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. The first
        // row whose title equals the room property exactly is tapped.
        for (int i = 0; i < rooms.getAdapter().getItemCount(); i++) {
            rooms.scrollToPosition(i);
            idle(100);
            View row = rooms.findViewHolderForAdapterPosition(i).itemView;
            if (room.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.findViewById(R.id.conversationPreviewHolder).performClick();
                break;
            }
        }
        idle(200);
        // getLatestDialog can return an older dialog that is already dismissed, hence the
        // isShowing check before answering it.
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt != null && prompt.isShowing()) {
            show("name prompt", chat, prompt);
            // The name field is the first child of the AlertDialog's custom container;
            // android.R.id.button1 is its positive button.
            EditText input = (EditText) ((ViewGroup) prompt.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
            input.setText(System.getProperty("name", "Guest"));
            prompt.findViewById(android.R.id.button1).performClick();
            idle(200);
            show("name given", chat, null);
        }
        // Taken from the application's shadow so that a start from either the list or the dialog
        // is found. A null intent means no room was started, as when no title matched.
        Intent roomIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (roomIntent == null) {
            System.out.println("No room named " + room);
            return;
        }
        // Opened inside ChatActivity's task, so it is not that task's root
        Activity messages = open(roomIntent, false);
        // Two seconds of looper and wall time let the room connect before the first capture.
        idle(2000);
        show("room", messages, null);

        ((EditText) messages.findViewById(R.id.messageEdit)).setText(System.getProperty("line", ""));
        // Sends whatever the line property holds, even an empty one. ChatTest shows that a blank
        // line gets a toast, which the next capture prints.
        messages.findViewById(R.id.chatSendButton).performClick();
        idle(500);
        show("line sent", messages, null);

        ListView lines = (ListView) messages.findViewById(R.id.messagesContainer);
        int seen = lines.getCount();
        // The seconds property defaults to 10; a value that is not a number throws
        // NumberFormatException and ends the run.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
        while (System.currentTimeMillis() < end) {
            idle(500);
            // Captures again only when the line count or the toast count has changed. seen is
            // updated here, while toasts is updated inside show.
            if (lines.getCount() != seen || ShadowToast.shownToastCount() != toasts) {
                seen = lines.getCount();
                show("room", messages, null);
            }
        }
    }

    private Activity open(Intent intent, boolean taskRoot) throws Exception {
        // Builds the class named in the intent, with that intent, so the activity's getIntent
        // returns it. asSubclass throws ClassCastException if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        return controller.setup().get();
    }

    private static void idle(long millis) throws InterruptedException {
        // Each 50 ms step advances the main looper clock by 50 ms and also sleeps 50 ms, so work
        // from background threads has real time to arrive. For example, idle(1000) runs 20 steps.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void show(String step, Activity activity, Dialog dialog) throws Exception {
        System.out.println("==== " + step + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View screen = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        for (String text : Host.texts(screen)) {
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        // Only the newest toast text is printed, so if several toasts appeared since the last
        // capture, the earlier ones are not shown.
        if (toasts != ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The counter is raised before use and spaces become dashes, so the second capture, room
        // list, is saved as 02-room-list.png.
        File png = new File("target/screens", String.format("%02d-%s.png", ++screens, step.replace(' ', '-')));
        png.getParentFile().mkdirs();
        // The bitmap takes the view's laid-out size; createBitmap throws IllegalArgumentException
        // if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + png);
    }
}
