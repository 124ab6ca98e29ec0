/*
 * Carries one message with a cmd, a JSON extras element and optional id, sid and to strings. sid
 * starts as "" in both constructors. The two-argument constructor leaves id and to null. getSid
 * and getTo replace a null value with "" and keep it, while getId, getCmd and getExtras return
 * what is stored. The extras accessors read and write the field named extra.
 */
package com.weldanex.foodnow.Objects;

import com.google.gson.JsonElement;

public class FoodnowXmppPkg {

    private String id;
    private String sid;
    private String to;
    private JsonElement extra;
    private String cmd;

    public FoodnowXmppPkg(String cmd, JsonElement service){
        this.cmd = cmd;
        this.extra = service;
        sid = "";
    }

    public FoodnowXmppPkg(String id, String to, String cmd, JsonElement service){
        this.id = id;
        this.sid = "";
        this.cmd = cmd;
        this.extra = service;
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSid() {
        if (sid==null) sid = "";
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTo() {
        if (to==null) to = "";
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public JsonElement getExtras() {
        return extra;
    }

    public void setExtras(JsonElement service) {
        this.extra = service;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
