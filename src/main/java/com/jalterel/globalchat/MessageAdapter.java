/*
 * Serves a caller-supplied message list to a ListView. add and delete change that same list in
 * place. getView fills a recycled or newly inflated row from the message at its position and sets
 * the bubble's side and colour from getIsme.
 */
package com.jalterel.globalchat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Binds a room's messages to message_row: the user's own lines on the right in green, the
 * others' on the left in grey.
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so the caller and the adapter see the same additions and
     * removals.
     */
    private final List<Message> chatMessages;
    private Context context;

    public MessageAdapter(Context context, List<Message> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
    }

    public void add(Message message) {
        chatMessages.add(message);
    }

    /**
     * List.remove(Object) drops only the first element equal to the message, so this depends on
     * Message's equals; when nothing matches, nothing changes.
     */
    public void delete(Message message) {
        chatMessages.remove(message);
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id shifts when an earlier message is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the ListView offers no recycled row. A recycled row still has its
        // user, text, date, gravity and colour overwritten below, so nothing carries over from its
        // previous message.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.message_row, parent, false);
        }
        Message message = getItem(position);
        LinearLayout bubble = (LinearLayout) convertView.findViewById(R.id.messageBubble);
        ((TextView) convertView.findViewById(R.id.messageUser)).setText(message.getUserName());
        ((TextView) convertView.findViewById(R.id.messageText)).setText(message.getMessage());
        ((TextView) convertView.findViewById(R.id.messageDate)).setText(message.getDate());

        boolean isMe = message.getIsme();
        bubble.setGravity(isMe ? Gravity.RIGHT : Gravity.LEFT);
        bubble.setBackgroundColor(isMe ? Color.rgb(0xC8, 0xE6, 0xC9) : Color.rgb(0xEE, 0xEE, 0xEE));
        return convertView;
    }
}
