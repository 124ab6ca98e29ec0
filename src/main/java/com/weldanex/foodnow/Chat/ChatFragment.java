/*
 * Shows the chat history stored in Preferences and sends new messages through the host's Xmpp.
 * Tapping send with text clears the input, stamps a ChatMessage with the current time in
 * Def.dateformat, stores it, appends it to the adapter and sends it, in that order. The host
 * reports results back through messageSent, which refreshes the message with the same id, and
 * newMessage, which appends a received one.
 */
package com.weldanex.foodnow.Chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.xmpp.Xmpp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChatFragment extends Fragment {

    public interface Callback {
        Xmpp _getXmpp();
    }

    private Callback callback;
    private RecyclerView recyclerView;
    private ChatAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host context must implement Callback, or this cast throws.
        callback = (Callback) getContext();
        recyclerView = view.findViewById(R.id.chat_recyclerview);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final Preferences preferences = new Preferences(getContext());
        // The adapter sorts this stored list in place when it is built.
        adapter = new ChatAdapter(preferences.retreiveChatMessages(), getContext());
        recyclerView.setAdapter(adapter);
        final EditText editText = view.findViewById(R.id.chat_input);
        view.findViewById(R.id.chat_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String body = editText.getText().toString();
                // Empty input is ignored; input of only spaces is still sent.
                if (body.length() > 0) {
                    editText.setText("");
                    SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat, Locale.getDefault());
                    ChatMessage chatMessage = new ChatMessage(body, sdf.format(Calendar.getInstance().getTime()), Def.xmpp_chat, false);
                    preferences.saveChatMessage(chatMessage);
                    // Scrolls to add's return value, one past the new last index.
                    recyclerView.smoothScrollToPosition(adapter.add(chatMessage));
                    callback._getXmpp().sendChatMessage(chatMessage);
                }
            }
        });

        Bundle bun = getArguments();
        if (bun != null) {
            // Text passed under Def.bundle only fills the input; the user must still tap send.
            String text = bun.getString(Def.bundle);
            if (text != null) {
                editText.setText(text);
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Posted so the scroll runs after onViewCreated returns; like add's result, the target
        // lies past the last index.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(adapter.getItemCount() + 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on resume, so messages changed while paused are redrawn.
        adapter.notifyDataSetChanged();
    }

    public void messageSent(ChatMessage chatMessage) {
        adapter.updateLayout(chatMessage);
    }

    public void newMessage(ChatMessage chatMessage) {
        recyclerView.smoothScrollToPosition(adapter.add(chatMessage));
    }
}
