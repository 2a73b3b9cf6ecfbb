/*
 * Keeps chat messages in one SQLite table. onCreate builds the table, and onUpgrade drops it and
 * builds it again, which loses all stored rows. addMessage loads the row whose id equals the
 * current row count, compares its text and socket with the incoming message, skips repeats and
 * otherwise inserts; it vibrates for new messages that are neither typing notices nor the user's
 * own. getMessage and getAllMessages read rows back into Message objects by column position.
 */
package com.jalterel.globalchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "messageManager";

    // Messages table name
    private static final String TABLE_MESSAGES = "messages";

    // Messages table column names
    private static final String KEY_ID = "id";
    /**
     * The column order in onCreate matters: getMessage and getAllMessages read columns by index 0
     * to 8 in exactly this order.
     */
    private static final String KEY_USER_NAME = "name";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DATE = "date";
    private static final String KEY_ROOM = "room";
    private static final String KEY_IMG_URL = "imgUrl";
    private static final String KEY_IS_ME = "isMe";
    private static final String KEY_SOCKET = "socket";
    private static final String KEY_DISPLAY_PIC = "displayPic";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id INTEGER PRIMARY KEY aliases SQLite's rowid, so inserts that omit id get increasing
        // ids; isMe is declared TEXT and holds "1" or "0" after insert.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_USER_NAME + " TEXT,"
                + KEY_MESSAGE + " TEXT," + KEY_DATE + " TEXT," + KEY_ROOM + " TEXT," + KEY_IMG_URL + " TEXT," +  KEY_IS_ME + " TEXT,"  +  KEY_SOCKET + " TEXT," +  KEY_DISPLAY_PIC + " TEXT" + ")";
        db.execSQL(CREATE_MESSAGES_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);

        // Create tables again
        onCreate(db);
    }





    /**
     * Returns true after an insert and false when the message is skipped as a repeat; the message
     * text must be non-null, because equals is called on it.
     */
    boolean addMessage(Message message, Context context) {

        Message lastMessage;
        Boolean isSaved;

        System.out.println("Attempting to add message to DB");

        // Takes the row with id equal to the count as the last one, which holds while ids run from
        // 1 with no gaps; with ids 1, 2 and 3 it loads row 3.
        int messageCount = getMessagesCount();

        if(messageCount>0) {
            lastMessage = getMessage(messageCount);
        }
        else {
            // An empty table gets a placeholder with empty text and a null socket, so an empty
            // incoming message falls into the socket check and is stored.
            lastMessage = new Message();
            lastMessage.setMessage("");
        }

        System.out.println("Comparing between " + message.getMessage() + " and " + lastMessage.getMessage());

        if(!message.getMessage().equals(lastMessage.getMessage())) {

            System.out.println("Does not equal, so storing.");

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(KEY_USER_NAME, message.getUserName());
            values.put(KEY_MESSAGE, message.getMessage());
            values.put(KEY_DATE, message.getDate().toString());
            values.put(KEY_ROOM, message.getRoom());
            values.put(KEY_IMG_URL, message.getImgUrl());
            // The Boolean is bound as 1 or 0, and the TEXT column keeps it as "1" or "0", which
            // getMessage later parses with Integer.parseInt.
            values.put(KEY_IS_ME, message.getIsme());
            values.put(KEY_SOCKET, message.getSocket());
            values.put(KEY_DISPLAY_PIC, message.getDisplayPic());

            // Inserting Row
            db.insert(TABLE_MESSAGES, null, values);

            // Vibrates for 100 ms only for messages from others that are not typing notices.
            if((!message.getIstyping())&&(!message.getIsme())) {

                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(100);
            }

            isSaved = true;
        }
        // Same text as the last message: store unless both come from the same socket
        else {

            System.out.println("Messages the same, checking if socket is the same.");

            // Same text from the same, non-null socket counts as a repeat; nothing is written and
            // false is returned.
            if((message.getSocket()!=null)&&(message.getSocket().equals(lastMessage.getSocket()))) {
                isSaved = false;
            }
            else {

                System.out.println("The sockets differ or one is null. Storing.");

                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();

                values.put(KEY_USER_NAME, message.getUserName());
                values.put(KEY_MESSAGE, message.getMessage());
                values.put(KEY_DATE, message.getDate().toString());
                values.put(KEY_ROOM, message.getRoom());
                values.put(KEY_IMG_URL, message.getImgUrl());
                values.put(KEY_IS_ME, message.getIsme());
                values.put(KEY_SOCKET, message.getSocket());
                values.put(KEY_DISPLAY_PIC, message.getDisplayPic());

                // Inserting Row
                db.insert(TABLE_MESSAGES, null, values);

                if((!message.getIstyping())&&(!message.getIsme())) {

                    Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(100);
                }

                isSaved = true;
            }
        }

        return isSaved;
    }

    // Getting single message
    Message getMessage(int id) {
        // Expects a row with this id to exist; the reads below assume the cursor sits on a row.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_MESSAGES, new String[] { KEY_ID,
                        KEY_USER_NAME, KEY_MESSAGE, KEY_DATE,KEY_ROOM,KEY_IMG_URL,KEY_IS_ME,KEY_SOCKET,KEY_DISPLAY_PIC }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        Boolean isMe = false;
        // Column 6 (isMe) comes back as "1" or "0"; any nonzero value counts as true.
        if(Integer.parseInt(cursor.getString(6))!=0) {
            isMe = true;
        }

        // Constructor arguments follow the column order: id, name, message, date, room, image URL,
        // isMe, socket, display picture.
        Message message = new Message(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), isMe, cursor.getString(7), cursor.getString(8));
        cursor.close();
        return message;
    }

    // Getting All Messages
    public List<Message> getAllMessages() {
        List<Message> messageList = new ArrayList<Message>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGES;

        // There is no ORDER BY, so the SQL does not fix the row order of the list.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                Boolean isMe = false;
                if(Integer.parseInt(cursor.getString(6))!=0) {
                    isMe = true;
                }

                // isTyping and isSystem are not stored, so they keep their defaults of false and
                // 0.
                Message message = new Message();
                message.setId(Integer.parseInt(cursor.getString(0)));
                message.setUserName(cursor.getString(1));
                message.setMessage(cursor.getString(2));
                message.setDate(cursor.getString(3));
                message.setRoom(cursor.getString(4));
                message.setImgUrl(cursor.getString(5));
                message.setMe(isMe);
                message.setSocket(cursor.getString(7));
                message.setDisplayPic(cursor.getString(8));

                // Adding message to list
                messageList.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return message list
        return messageList;
    }

    // Getting messages Count
    public int getMessagesCount() {
        // Counts by running a query over every row and reading the cursor's row count.
        String countQuery = "SELECT  * FROM " + TABLE_MESSAGES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }
}
