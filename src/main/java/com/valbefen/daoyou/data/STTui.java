/*
 * Maps a record of three integer ids (tid, uid, oid), a tstatus code, a price and an onum string
 * to and from JSON. The region field starts as an empty STRegion and is neither read by
 * decodeFromJSON nor written by encodeToJSON.
 */
package com.valbefen.daoyou.data;

import org.json.JSONObject;

public class STTui {
    public int tid = 0;
    public int uid = 0;
    public int oid = 0;
    public String onum = "";
    public int tstatus = 0;
    public double tprice = 0.0;
    public STRegion region = new STRegion();

    public static STTui decodeFromJSON(JSONObject data) {
        STTui tui = new STTui();
        try {
            // optInt without a fallback gives 0 for a missing or non-numeric key, which matches
            // the field defaults.
            tui.tid = data.optInt("tid");
            tui.uid = data.optInt("uid");
            tui.oid = data.optInt("oid");
            tui.tstatus = data.optInt("tstatus");
            // A missing or non-numeric price reads as 0, as the field starts.
            tui.tprice = data.optDouble("tprice", 0.0);
            tui.onum = data.optString("onum","");
        } catch (Exception ex) {

        }
        return tui;
    }

    /**
     * Writes the six scalar fields under the keys decodeFromJSON reads, leaving region out.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("tid", tid);
            object.put("uid", uid);
            object.put("oid", oid);
            object.put("tstatus", tstatus);
            object.put("tprice", tprice);
            object.put("onum", onum);
        } catch (Exception ex) {
        }
        return object;
    }
}
