/*
 * Wraps one JSON object that describes a device and reads or writes its fields under fixed
 * upper-case keys. GsonParsing turns a JSON array string into a list of wrappers, one per element.
 * Each wrapper holds the parsed object itself, so its setters change that object in place. Getters
 * read straight from the object with no defaults.
 */
package com.quatalio.bop2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class GsonBean {

    public JsonObject mDev;

    public GsonBean(JsonObject dev) {
        mDev = dev;
    }

    /**
     * If the text is not an array, or an element is not an object, the stack trace is printed and
     * the wrappers built before the failure are returned, so a bad first element gives an empty
     * list.
     */
    public static ArrayList<GsonBean> GsonParsing(String jsonString) {
        ArrayList<GsonBean> beans = new ArrayList<>();

        try {
            JsonArray array = JsonParser.parseString(jsonString).getAsJsonArray();

            for(JsonElement jsonElm : array) {
                GsonBean dev = new GsonBean(jsonElm.getAsJsonObject());
                beans.add(dev);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return beans;
    }

    public boolean getBookmarked() {
        // Every getter throws a NullPointerException when its key is absent, because get returns
        // null, and throws when the stored value cannot convert to the requested type.
        return mDev.get("BOOKMARKED").getAsBoolean();
    }

    public String getIP() {
        return mDev.get("IP").getAsString();
    }

    public boolean getLocked() {
        return mDev.get("LOCKED").getAsBoolean();
    }

    public String getMAC() {
        return mDev.get("MAC").getAsString();
    }

    public boolean getMuted() {
        return mDev.get("MUTED").getAsBoolean();
    }

    public String getName() {
        return mDev.get("NAME").getAsString();
    }

    public boolean getRemoteViewEnabled() {
        return mDev.get("REMOTE_VIEW_ENABLED").getAsBoolean();
    }

    public int getState() {
        return mDev.get("STATE").getAsInt();
    }

    public long getStreamId() {
        return mDev.get("STREAM_ID").getAsLong();
    }

    public int getStreamLayoutPosition() {
        return mDev.get("STREAM_LAYOUT_POSITION").getAsInt();
    }

    public int getStreamLayoutRectHeight() {
        return mDev.get("STREAM_LAYOUT_RECT_HEIGHT").getAsInt();
    }

    public int getStreamLayoutRectWidth() {
        return mDev.get("STREAM_LAYOUT_RECT_WIDTH").getAsInt();
    }

    public int getStreamLayoutRectX() {
        return mDev.get("STREAM_LAYOUT_RECT_X").getAsInt();
    }

    public int getStreamLayoutRectY() {
        return mDev.get("STREAM_LAYOUT_RECT_Y").getAsInt();
    }

    public String getUID() {
        return mDev.get("UID").getAsString();
    }

    public void setBookmarked(boolean bookmarked) {
        mDev.addProperty("BOOKMARKED", (bookmarked) ? true : false );
    }

    public void setLocked(boolean locked) {
        mDev.addProperty("LOCKED", locked ? true : false );
    }

    public void setMuted(boolean muted) {
        mDev.addProperty("MUTED", muted ? true : false );
    }

    public void setRemoteViewEnabled(boolean enabled) {
        mDev.addProperty("REMOTE_VIEW_ENABLED", (enabled) ? true : false );
    }

    public void setState(int state) {
        mDev.addProperty("STATE", state);
    }

    /**
     * Writes all the layout keys in one call, including NUM_OF_PROJECTINGS, which has no getter
     * here; addProperty replaces any value already stored under a key.
     */
    public void setStreamLayout(long streamId, int position, int x, int y, int w, int h, int numOfProjectings) {
        mDev.addProperty("STREAM_ID", streamId);
        mDev.addProperty("STREAM_LAYOUT_POSITION", position);
        mDev.addProperty("STREAM_LAYOUT_RECT_X", x);
        mDev.addProperty("STREAM_LAYOUT_RECT_Y", y);
        mDev.addProperty("STREAM_LAYOUT_RECT_WIDTH", w);
        mDev.addProperty("STREAM_LAYOUT_RECT_HEIGHT", h);
        mDev.addProperty("NUM_OF_PROJECTINGS", numOfProjectings);
    }


}
