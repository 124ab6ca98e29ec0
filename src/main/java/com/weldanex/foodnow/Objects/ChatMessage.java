/*
 * Holds one chat message with its body, date, the with value, and flags for incoming and sent. The
 * id is the hash of the date concatenated with the body, so two messages with the same date and
 * body get the same id. The static comparator sorts by date.
 */
package com.weldanex.foodnow.Objects;

import java.util.Comparator;

public class ChatMessage {

    private int id;
    private String body;
    private String date;
    private String with;
    private boolean in = false;
    private boolean sent = false;

    public ChatMessage (String body, String date, String with, boolean incoming){
        this.body = body;
        this.date = date;
        this.with = with;
        id = date.concat(body).hashCode();
        in = incoming;
        sent = false;
    }

    public int getId(){return id;}

    public String getBody(){return body;}

    public String getDate() {
        return date;
    }

    public String getWith(){return with;}

    public boolean isIncoming(){return in;}

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public static Comparator<ChatMessage> comparator = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage chatMessage, ChatMessage t1) {
            // Dates are parsed as numbers, so "900" sorts before "1000", unlike string order. A
            // date that is not numeric throws NumberFormatException.
            return Long.compare(Long.valueOf(chatMessage.getDate()), Long.valueOf(t1.getDate()));
        }
    };
}
