/*
 * Holds one destination's rate, parsed with Gson from the first object of a JSON array reply; the
 * description is split on a hyphen into a country name and a number type.
 */
package com.dalratro.call.thailand.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallDestination {

    @Expose
    @SerializedName("voice_rate")
    private double voiceRate;

    @Expose
    @SerializedName("CalledNumber")
    private String calledNumber;

    @Expose
    @SerializedName("matchlong")
    private int matchLong;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("iosFlag")
    private String isoFlag;

    public double getVoiceRate() {
        return voiceRate;
    }

    public String getCalledNumber() {
        return calledNumber;
    }

    public String getIsoFlag() {
        return isoFlag;
    }

    public int getMatchLong() {
        return matchLong;
    }

    public String getCountryName() {
        // For "Thailand - Mobile" this gives "Thailand"; with no hyphen the whole description is
        // returned, and a null description throws NullPointerException.
        return description.contains("-") ? description.split("-")[0].trim() : description;
    }

    public String getNumberType() {
        // For "Thailand - Fixed" this gives "Fixed"; a description with no hyphen defaults to
        // "Mobile".
        return description.contains("-") ? description.split("-")[1].trim() : "Mobile";
    }

    private CallDestination() {
    }

    /**
     * Only element 0 is read; an empty array or malformed JSON is caught and printed and yields
     * null, so callers must check for null.
     */
    public static CallDestination NewInstance(JSONArray response) {
        CallDestination destination = null;
        try {
            JSONObject json = response.getJSONObject(0);
            Gson gson = new GsonBuilder().create();
            destination = gson.fromJson(json.toString(), CallDestination.class);
        } catch (JSONException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return destination;
    }
}
