package com.weldanex.foodnow.Objects;

/**
 * One contact of the user's XMPP roster, as (de)serialised by GsonF.serializeRoster/getRoster.
 */
public class Roster {

    private String jid;
    private String name;
}
