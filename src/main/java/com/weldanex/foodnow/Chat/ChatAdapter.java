/*
 * Feeds chat messages into a RecyclerView. Received messages use an incoming layout; the user's
 * own use an outgoing layout with a sent or pending icon. The constructor sorts the given list in
 * place with ChatMessage.comparator. add appends to the end, and updateLayout replaces the message
 * with the same id on the main thread. Binding turns each message's Def.dateformat date into a
 * label whose detail depends on how close it is to the adapter's creation time, and pads short
 * bodies to 30 characters.
 */
package com.weldanex.foodnow.Chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    private List<ChatMessage> messages;
    private Context context;
    /**
     * Captured once at construction and never refreshed; every date label compares against this
     * moment.
     */
    private Calendar current = Calendar.getInstance();

    public ChatAdapter(List<ChatMessage> messages, Context context) {
        this.messages = messages;
        this.context = context;
        // Sorts the caller's own list, so the caller sees the new order too.
        Collections.sort(messages, ChatMessage.comparator);
    }

    /**
     * Appends without sorting again and returns the new size, one past the inserted index. With 5
     * messages the new one goes to index 5 and 6 is returned; callers pass this to
     * smoothScrollToPosition.
     */
    public int add(ChatMessage chatMessage) {
        int position = getItemCount();
        messages.add(position, chatMessage);
        notifyItemInserted(position);
        return position+1;
    }

    /**
     * Only the first message with a matching id is replaced. The list write and notifyItemChanged
     * are posted to the main looper, while the search and the captured index happen on the
     * caller's thread. With no match nothing happens.
     */
    public void updateLayout(final ChatMessage chatMessage) {
        for(int index = 0; index < getItemCount(); index++) {
            if(messages.get(index).getId() == chatMessage.getId()) {
                final int position = index;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        messages.set(position, chatMessage);
                        notifyItemChanged(position);
                    }
                });
                break;
            }
        }
    }

    private class IncomingViewHolder extends ViewHolder {
        private TextView body;
        private TextView date;
        private ImageView imageView;

        private IncomingViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.incoming_body);
            date = itemView.findViewById(R.id.incoming_date);
            imageView = itemView.findViewById(R.id.incoming_imageview);
        }
    }

    private class OutgoingViewHolder extends ViewHolder {
        private TextView body;
        private TextView date;
        private ImageView imageView;

        private OutgoingViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.outgoing_body);
            date = itemView.findViewById(R.id.outgoing_date);
            imageView = itemView.findViewById(R.id.outgoing_imageview);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 is incoming and 1 is outgoing, as getItemViewType returns; any other value falls back
        // to the outgoing layout.
        switch (viewType){
            case 0:
                return new IncomingViewHolder(
                        LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.incoming_message,parent,false));
            case 1:
                return new OutgoingViewHolder(
                        LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.outgoing_message,parent,false));
        }
        return new OutgoingViewHolder(
                LayoutInflater.from(parent.getContext())
                .inflate(R.layout.outgoing_message,parent,false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage msg = messages.get(position);
        SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat, Locale.getDefault());
        Calendar cal = null;
        String str = "";
        try {
            cal = Calendar.getInstance();
            // A date that cannot be parsed leaves cal null, so the label stays empty.
            cal.setTime(sdf.parse(msg.getDate()));
        } catch (Exception e) {
            e.printStackTrace();
            cal = null;
        }
        if (cal != null) {
            sdf = null;
            // A message from the same calendar day shows only its time, such as 09:30:00. The same
            // month and week of year shows the weekday and time. Another day in the same month or
            // the same year shows day and month. Anything older also shows a two-digit year.
            if (new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(cal.getTime()).equals(new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(current.getTime()))) {
                sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            } else {
                if (new SimpleDateFormat("yyMM", Locale.getDefault()).format(cal.getTime()).equals(new SimpleDateFormat("yyMM", Locale.getDefault()).format(current.getTime()))) {
                    // Pattern w is the week of the year and depends on the locale; it is compared
                    // only when year and month already match.
                    if (new SimpleDateFormat("w", Locale.getDefault()).format(cal.getTime()).equals(new SimpleDateFormat("w", Locale.getDefault()).format(current.getTime()))) {
                        sdf = new SimpleDateFormat("E, HH:mm:ss", Locale.getDefault());
                    } else {
                        sdf = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
                    }
                } else {
                    if (new SimpleDateFormat("yy", Locale.getDefault()).format(cal.getTime()).equals(new SimpleDateFormat("yy", Locale.getDefault()).format(current.getTime()))) {
                        sdf = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
                    } else {
                        sdf = new SimpleDateFormat("dd MMM yy, HH:mm:ss", Locale.getDefault());
                    }
                }
            }
            str = sdf.format(cal.getTime());
        }
        String body = msg.getBody();
        // Mirrors getItemViewType, so each cast matches the holder that onCreateViewHolder built
        // for this position.
        switch (msg.isIncoming() ? 0 : 1) {
            case 0:
                IncomingViewHolder ivh = (IncomingViewHolder) holder;
                // pad short bodies to a minimum width
                while (body.length() < 30) {
                    // Incoming bodies get spaces on the right and outgoing bodies on the left; for
                    // example "Hi" gains 28 spaces.
                    body = body + " ";
                }
                ivh.body.setText(body);
                ivh.date.setText(str);
                break;
            case 1:
                OutgoingViewHolder ovh = (OutgoingViewHolder) holder;
                // pad short bodies to a minimum width
                while (body.length() < 30) {
                    body = " " + body;
                }
                ovh.body.setText(body);
                ovh.date.setText(str);
                // A sent message shows the sent icon; an unsent one shows the clock until
                // updateLayout rebinds it.
                if (msg.isSent()) {
                    ovh.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chatsent));
                } else {
                    ovh.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.clock));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isIncoming() ? 0 : 1;
    }

}
