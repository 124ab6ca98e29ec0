package com.weldanex.foodnow.Objects;

/**
 * A message body and its recipient, kept while the message waits to be sent or confirmed.
 */
public class FNXmppMesssage {

    private String to;
    private String msg;

    public FNXmppMesssage(String to, String msg) {
        this.to = to;
        this.msg = msg;
    }

    public String getTo() {
        return to;
    }

    public String getMsg() {
        return msg;
    }
}
