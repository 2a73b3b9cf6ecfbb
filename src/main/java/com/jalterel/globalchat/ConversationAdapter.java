/*
 * Binds a list of Conversation objects to rows inflated from chat_list_row and makes each row's
 * preview area open MessageRoomActivity for that room. A click reads the default
 * SharedPreferences: when neither a display name nor a username is stored, showAlert asks for one,
 * saves it under both keys and then opens the room; otherwise the room opens at once. The intent
 * always carries the conversation's title as "room" and its server as "serv". The context used by
 * the listeners and the dialog is the shared field mContext, which is assigned only when a view
 * holder is built, so clicks rely on onCreateViewHolder having run first.
 */
package com.jalterel.globalchat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MyViewHolder> {

    /**
     * Kept by reference; adapter positions index straight into this list.
     */
    private List<Conversation> conversationList;

    /**
     * Asks for a name and saves the typed text as both display name and username, so later clicks
     * find a non-null value and skip the dialog. Even empty text is stored as a non-null value, so
     * the dialog is not shown again.
     */
    public void showAlert(final Conversation conversation){
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("Enter a Username");
        alert.setMessage("Welcome to Glocal Chat! \n\nPlease enter a display name to proceed.");

// Set an EditText view to get user input
        final EditText input = new EditText(mContext);
        // A 20 dp side margin converted to pixels and applied left and right of the input field.
        int margin = dpToPx(20);
        alert.setView(input, margin, 0, margin, 0);

        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                System.out.println("User keyed in " + input.getText().toString());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("displayname",input.getText().toString());
                editor.putString("username",input.getText().toString());
                // commit writes synchronously, so the stored name is in place before the room
                // activity starts.
                editor.commit();

                Toast.makeText(mContext,"Welcome, " + input.getText().toString(),Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext.getApplicationContext(), MessageRoomActivity.class);
                // Needed because the activity is started from the application context rather than
                // from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("room", conversation.getTitle());
                intent.putExtra("serv",conversation.getServ());
                mContext.getApplicationContext().startActivity(intent);
            }
        });

        alert.show();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, preview, time;
        public ImageView img;
        public RelativeLayout previewHolder;

        /**
         * Besides finding the row views, this sets the adapter-wide mContext that the click
         * listener and showAlert use later.
         */
        public MyViewHolder(View view, Context context) {
            super(view);

            mContext = context;
            img = (ImageView) view.findViewById(R.id.displayPic);
            title = (TextView) view.findViewById(R.id.title);
            time = (TextView) view.findViewById(R.id.time);
            preview = (TextView) view.findViewById(R.id.preview);
            previewHolder = (RelativeLayout) view.findViewById(R.id.conversationPreviewHolder);
        }
    }

    /**
     * Captures one Conversation per row, so a click always opens the room that was bound last to
     * that row.
     */
    public class CustomOnClickListener implements View.OnClickListener {
        Conversation conversation;

        public CustomOnClickListener(Conversation conversation) {
            this.conversation = conversation;
        }


        @Override
        public void onClick(View view) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String dName = prefs.getString("displayname", null);
            String uName = prefs.getString("username", null);

            // The dialog appears only when both keys are missing; if either is set the room opens
            // directly, and the toast then shows dName even when it is null.
            if(dName==null&&uName==null){
                showAlert(conversation);
            }
            else {
                Intent intent = new Intent(mContext.getApplicationContext(), MessageRoomActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("room", conversation.getTitle());
                intent.putExtra("serv",conversation.getServ());
                mContext.getApplicationContext().startActivity(intent);
                Toast.makeText(mContext.getApplicationContext(), "Entering " + conversation.getTitle() + " as " + dName, Toast.LENGTH_LONG).show();
            }
        }
    }

    public ConversationAdapter(List<Conversation> conversationList) {
        this.conversationList = conversationList;
    }

    private Context mContext;

    /**
     * Scales by the system display density and truncates; for example, at density 2.5, 20 dp gives
     * 50 px.
     */
    public static int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_list_row, parent, false);

        return new MyViewHolder(itemView,parent.getContext());
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Conversation conversation = conversationList.get(position);

        holder.title.setText(conversation.getTitle());
        holder.preview.setText(conversation.getPreview());
        holder.time.setText(conversation.getTime());
        holder.img.setImageBitmap(conversation.getBm());

        // A new listener is set on every bind so a recycled holder does not keep the previous
        // conversation.
        holder.previewHolder.setOnClickListener(new CustomOnClickListener(conversation));
    }

    @Override
    public int getItemCount() {

        return conversationList.size();
    }
}
