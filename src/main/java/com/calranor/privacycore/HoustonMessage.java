package com.calranor.privacycore;

/**
 * The JSON body shape produced by CreateHoustonDeleteAccountRequestPayload.
 */
public class HoustonMessage {
    // { "gameId": int, "iv": String, "data": String }

    public int gameId;
    public String iv;
    public String data;
}
