/*
 * Shows one chat room and keeps it in step with a socket.io server. onCreate rebuilds the back
 * stack when the screen opens as task root. Otherwise it starts banner and interstitial ads, reads
 * the room and server from the launching intent, and replays saved messages for that room. Each
 * onResume opens a fresh socket, joins the room, registers listeners that turn server events into
 * list rows, title changes, toasts, notifications and stored messages, and wires the send button.
 * onPause and onDestroy leave the room and disconnect. The list adapter is the shared state that
 * every display path feeds.
 */
package com.jalterel.globalchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

// Activity For a Single Room
public class MessageRoomActivity
        extends AppCompatActivity {

    /**
     * Replaced by a new socket on each connectServer call, so on every onResume; onPause
     * disconnects it but keeps the reference.
     */
    private Socket                  mSocket;

    private ListView                messagesContainer;
    private ImageButton             messageSend;
    private EditText                mInputMessageView;
    /**
     * Backs the list view; it starts empty in onCreate and changes only through displayMessage and
     * removeMessage.
     */
    private MessageAdapter          adapter;

    /**
     * Opened in onCreate and closed in onPause and onDestroy; it stays null for an instance that
     * finished while rebuilding the stack.
     */
    private DatabaseHandler         dbHandler;
    /**
     * Set from the "room" extra; if that extra is missing it becomes null, which makes onCreate go
     * back and skips every join and leave emit.
     */
    String room                     = "";
    /**
     * Text of the last message this screen sent; a new text equal to it, ignoring case, is
     * refused. It lives only as long as this instance.
     */
    String prev                     = "";

    /**
     * Default server, overwritten in onCreate by the "serv" extra, so a missing extra leaves it
     * null before connectServer runs.
     */
    String srv = "https://chat.example:2053";

    // INTERSTITIAL ADS
    InterstitialAd mInterstitialAd;
    /**
     * 0 until this instance shows an interstitial, then 1; once it is 1 the polling runnable does
     * nothing, so one room screen shows at most one interstitial.
     */
    public int intAdShown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_room);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar on the next line returns the toolbar only after this call.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // TASKSTACKBUILDER -- MAKES SURE STACK NOT MESSED UP
        if (isTaskRoot()) {
            // Copying every extra gives the new instance the same room and server; the parent
            // stack comes from the parent this activity declares.
            Intent intent = new Intent(this, MessageRoomActivity.class);
            intent.putExtras(getIntent());
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(intent)
                    .startActivities();
            // The copy started above shows the room; this instance only rebuilt the stack.
            finish();
        } else {

            // AD MOB
            try {
                // Initiate the Ad Service
                MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
                // Interstitial
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                // Banner and first interstitial request
                AdView mAdView = (AdView) findViewById(R.id.adView2);
                // One request serves both the banner and the first interstitial; the emulator and
                // the listed device get test ads.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("TEST_DEVICE_ID")
                        .build();
                mAdView.loadAd(adRequest);
                mInterstitialAd.loadAd(adRequest);

                // Add a Listener to check whenever an ad is dismissed
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Load the next interstitial.
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                                .addTestDevice("TEST_DEVICE_ID")
                                .build();
                        // A loaded interstitial can be shown only once, so a new one is requested
                        // after each close.
                        mInterstitialAd.loadAd(adRequest);
                    }
                });
                // Check every 15 seconds until an interstitial is loaded; show it on every fifth check
                final GlobalVariables g = (GlobalVariables) getApplicationContext();
                final Handler adHandler = new Handler();
                final Runnable runAd = new Runnable() {
                    @Override
                    public void run() {
                        if (intAdShown == 0) {
                            if (mInterstitialAd.isLoaded()) {
                                // Worked example: counter 0 shows the ad and becomes 1; later
                                // checks that find an ad loaded at 1 through 4 only increment; at
                                // 5 an ad shows again. So an ad appears on the first loaded check
                                // and then on every fifth one across screens.
                                if (g.getInterAdLoaded() % 5 == 0) {
                                    g.setInterAdLoaded(g.getInterAdLoaded() + 1);
                                    System.out.println("Incrementing interstitial ad count " + g.getInterAdLoaded());
                                    intAdShown = 1;
                                    mInterstitialAd.show();
                                } else {
                                    g.setInterAdLoaded(g.getInterAdLoaded() + 1);
                                    System.out.println("Incrementing interstitial ad count " + g.getInterAdLoaded());
                                }

                            } else if (!isDestroyed()) {
                                // Rescheduling happens only while no ad is loaded and the screen
                                // lives. Once one is loaded, this instance checks once more and
                                // then stops.
                                adHandler.postDelayed(this, 15000);
                            }
                        }
                    }
                };

                // The first check comes 15 seconds after creation; the handler was created on the
                // main thread, so the runnable runs there.
                adHandler.postDelayed(runAd, 15000);

            } catch (Exception ad) {
                // A failure in ad setup is only logged, so the room still opens without ads.
                ad.printStackTrace();
            }
            // END AD MOB

            // Get Info From Intent
            final Intent i = getIntent();
            room = i.getStringExtra("room");
            srv = i.getStringExtra("serv");
            // "1 Online" stands until a "client count" event arrives; that update only applies
            // while the title still contains the room name.
            setTitle(room + " (1 Online)");

            mInputMessageView = (EditText) findViewById(R.id.messageEdit);

            messageSend = (ImageButton) findViewById(R.id.chatSendButton);

            dbHandler = new DatabaseHandler(this);

            messagesContainer = (ListView) findViewById(R.id.messagesContainer);

            adapter = new MessageAdapter(MessageRoomActivity.this, new ArrayList<Message>());
            messagesContainer.setAdapter(adapter);

            // Load saved messages for this room
            try {
                if (room != null) {
                    // Reads every stored message and filters here by the title-cased room, which
                    // is the form sent messages are stored under.
                    List<Message> messages = dbHandler.getAllMessages();
                    for (final Message ms : messages) {
                        if (ms.getRoom().equals(toTitleCase(room))) {
                            // POST LOAD SAVED MESSAGES
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayMessage(ms);
                                }
                            });
                        }
                    }
                } else {
                    // Leaves the screen when the launching intent carried no room.
                    onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting here, with the disconnect in onPause, means every return to the screen opens
        // a new socket and rejoins the room.
        connectServer();
    }

    private void connectServer() {
        try {
            System.out.println("Attempting to connect to server");
            // Create a context using the system's default trust managers
            SSLContext mySSLContext = SSLContext.getInstance("TLS");
            mySSLContext.init(null, null, null);
            // Create the object
            IO.Options opts = new IO.Options();
            // A socket of its own: the client library would otherwise hand back the previous
            // socket of this server, with the listeners of an earlier room screen still on it.
            opts.forceNew = true;

            // The null arguments to init select the default key managers, trust managers and
            // random source; making this context the default applies it to every later IO.socket
            // call in the process.
            IO.setDefaultSSLContext(mySSLContext);

            // A malformed server string throws here; the catch at the end only logs it, which also
            // leaves the send button without a listener.
            mSocket = IO.socket(srv, opts);

            if (room != null) {
                System.out.println("User attempting to go to room " + toTitleCase(room));
                // The join is emitted before the listeners are registered and before connect() is
                // called.
                mSocket.emit("join room", toTitleCase(room));
            }

            // Standard events
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("Connected to the server");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Successfully Connected", Toast.LENGTH_SHORT).show();
                        }
                    });
                    }
            }).on("event", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            }).on("client count", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // Arguments arrive as room name, then count; this local shadows the room
                        // field. A missing argument or a count that is not a number is caught and
                        // logged below.
                        final String room = (args[0]).toString();
                        final int count = Integer.parseInt((args[1]).toString());

                        // A count below 1 changes only the log text; the title still shows the raw
                        // count.
                        if (count < 1) {
                            System.out.println("Client Count Update for " + room + " (1)");
                        } else {
                            System.out.println("Client Count Update for " + room + " (" + count + ")");
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                System.out.println(toTitleCase(getTitle().toString()));
                                System.out.println(toTitleCase(room));
                                // Example: title "Lobby (3 Online)" title-cases to itself and
                                // event room "lobby" becomes "Lobby"; the title contains it, has
                                // no "(VIP)", and becomes "Lobby (5 Online)" for a count of 5.
                                if (toTitleCase(getTitle().toString()).contains(toTitleCase(room))) {
                                    // Update only if the Actual Title contains our room name
                                    if (!getTitle().toString().contains("(VIP)")) {
                                        setTitle(toTitleCase(room) + " (" + count + " Online)");
                                    } else {
                                        // VIP CHECK IF SHOULD BE UPDATED
                                        System.out.println("Contains? " + toTitleCase(room));
                                        // A plain room whose name is a prefix of a VIP title, such
                                        // as "Lobby" against "Lobby (VIP) (2 Online)", matches the
                                        // check above but is skipped here, so the VIP count is not
                                        // overwritten.
                                        if (room.contains("(VIP)")) {
                                            // Correct customroom
                                            setTitle(toTitleCase(room) + " (" + count + " Online)");
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).on("global", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // Global messages are shown and notified but never stored, so they are
                        // gone once the list is rebuilt from the database.
                        final String message = (args[0]).toString();
                        System.out.println("Global Message Received " + message);

                        final Message m = new Message();
                        m.setDate(DateFormat.getDateTimeInstance().format(new Date()));
                        m.setMe(false);
                        m.setIsTyping(false);
                        m.setMessage(message);
                        m.setUserName("Global");
                        m.setRoom("GLOBAL");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayMessage(m);
                                    showNotification(m.getRoom(), m.getMessage());
                                }
                            });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).on("room message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // Arguments arrive as text, sender, room and socket id; fewer than four
                        // throw and the message is dropped after logging.
                        final String message = (args[0]).toString();
                        final String name = (args[1]).toString();
                        final String room = (args[2]).toString();
                        final String id = (args[3]).toString();
                        Boolean success = true;

                        System.out.println("Room Message Received from " + name + ": " + message + " (" + room + ")");

                        final Message m = new Message();
                        m.setDate(DateFormat.getDateTimeInstance().format(new Date()));
                        m.setMe(false);
                        m.setIsTyping(false);
                        m.setMessage(message);
                        m.setUserName(name);
                        m.setRoom(room);
                        m.setSocket(id);

                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for every room message, before the storage result decides
                        // whether it is shown.
                        v.vibrate(250);

                        // The message is shown only when addMessage returns true, so whatever
                        // makes it return false also keeps the row out of the list.
                        success = dbHandler.addMessage(m, getApplicationContext());
                        System.out.println("TO SHOW? " + success);
                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayMessage(m);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    System.out.println("Disconnected to the server");
                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error: Timeout from Server", Toast.LENGTH_SHORT).show();
                        }
                    });
                    System.out.println("TIMEOUT CONNECTING");
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error: Server Connection Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                    System.out.println("ERROR CONNECTING");
                }
            }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Attempting to reconnect..", Toast.LENGTH_SHORT).show();
                        }
                    });
                    System.out.println("RECONNECTING");
                }
            }).on("uncaughtException", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error: Unknown Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                    System.out.println("ERROR CONNECTING");
                }
            });

            // Connecting after all listeners are registered means the connect event cannot fire
            // before its handler exists.
            mSocket.connect();

            // Click handling runs on the UI thread, so displayMessage is called directly without
            // runOnUiThread.
            messageSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = mInputMessageView.getText().toString();
                    // Text made only of whitespace, such as "   ", trims to length 0 and gets the
                    // toast below.
                    if (!text.isEmpty() && text.trim().length() > 0) {
                        // prev starts as "" and empty text never reaches this check, so the first
                        // message always passes; after sending "Hi", typing "hi" is refused.
                        if (text.equalsIgnoreCase(prev)) {
                            Toast.makeText(getApplicationContext(), "You just sent this message!", Toast.LENGTH_SHORT).show();
                        } else {
                            // Publish the message locally and to other users
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Missing preferences give null, which the concatenation below turns
                            // into the name "null (null)".
                            String dName = prefs.getString("displayname", null);
                            String uName = prefs.getString("username", null);

                            System.out.println("NAME: " + dName + " - " + uName);

                            final Message m = new Message();
                            m.setDate(DateFormat.getDateTimeInstance().format(new Date()));
                            m.setMe(true);
                            m.setIsTyping(false);
                            m.setMessage(text);
                            m.setUserName(dName + " (" + uName + ")");
                            // Stored under the title-cased room so the load loop in onCreate finds
                            // it again.
                            m.setRoom(toTitleCase(room));

                            // The own message is shown and stored before it is emitted, with the
                            // same name format sent to the server as text, name and room.
                            displayMessage(m);

                            // Add our own message to the database
                            dbHandler.addMessage(m, getApplicationContext());

                            // Send the message
                            mSocket.emit("send", m.getMessage(), dName + " (" + uName + ")", toTitleCase(room));
                            // prev changes only after a real send; a refused duplicate leaves it
                            // as it was.
                            prev = text;

                            mInputMessageView.setText("");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter a message before sending!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Helper Method: upper-cases the first letter; the rest of the first word is lower-cased only
    // when a space follows it
    private String toTitleCase(String in) {
        // Needs a non-empty string: "" makes substring(0,1) throw.
        String cap          = in.substring(0,1).toUpperCase();
        String trail        = "";
        String end          = "";

        if (in.contains(" ")) {
            // Examples: "general chat" becomes "General chat"; "GENERAL CHAT" becomes "General
            // CHAT"; "GENERAL" stays "GENERAL" because without a space the tail is not
            // lower-cased.
            trail = in.substring(1, in.indexOf(" ")).toLowerCase();
            end   = in.substring(in.indexOf(" "));
        } else {
            trail = in.substring(1);
        }

        return cap + trail + end;
    }

    @Override
    public void onPause() {
        super.onPause();
        dbHandler.close();
        if (room != null) {
            // Leave is emitted before disconnect, while the connection is still open to carry it.
            mSocket.emit("leave room", toTitleCase(room));
            mSocket.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when this instance only rebuilt the stack and finished in onCreate
        if (dbHandler == null) {
            return;
        }
        dbHandler.close();
        if (room != null) {
            mSocket.emit("leave room", toTitleCase(room));
            mSocket.disconnect();
        }
    }

    public void removeMessage(Message message) {
        // The list is refreshed and scrolled to the bottom, the same steps displayMessage takes.
        adapter.delete(message);
        adapter.notifyDataSetChanged();
        scroll();
    }

    public void displayMessage(Message message) {
        adapter.add(message);
        adapter.notifyDataSetChanged();
        scroll();
    }

    private void scroll() {
        // Selects the last row, where the newest message sits, since messages are always appended.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    public void showNotification(String title, String message) {
        // Create the Intent to navigate to when the notification is tapped
        Intent notifyIntent = new Intent(this, MessageRoomActivity.class);
        // Opens this room again, with its room and server extras
        notifyIntent.putExtras(getIntent());
        // Reuse the Activity if it is already on top
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Create the PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[]{notifyIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification  = new Notification.Builder(this)
                .setSmallIcon(R.drawable.example_appwidget_preview)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .build();

        // Adds the default sound to the notification's defaults without clearing the ones already
        // set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new global message replace the previous notification instead
        // of stacking.
        notificationManager.notify(1, notification);
    }
}
