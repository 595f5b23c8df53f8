/*
 * Builds the country list with rates: a background thread queues a Volley request for the rate
 * list, the JSON reply is parsed into CallRate objects, and each is matched by country name
 * against the map read from the countryList.json asset. Results reach the caller's
 * Handler.Callback as a Message whose what is 0 with data or 1 with an error, and obj is either
 * the name map or the sorted list. One instance holds the maps, while the ISO-keyed map is static
 * and keeps growing across syncs.
 */
package com.dalratro.call.thailand.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class CountryListFactory {
    private static final String TAG = CountryListFactory.class.getCanonicalName();
    private static Context mContext;
    private static CountryListFactory sInstance;
    /**
     * Static and never cleared, so countries and the rates they collected carry over to every
     * later sync.
     */
    static final HashMap<String, Country> mCountryHashMapByIso = new HashMap<>();
    private HashMap<String, Country> mCountryHashMapByName;

    private List<Country> mSortedCountryList;
    private final Gson mGson = new GsonBuilder().create();
    public boolean isInitialized;

    /**
     * Each call refreshes the static context from the application instance; the singleton itself
     * is created lazily under the class lock.
     */
    public synchronized static CountryListFactory getInstance() {
        mContext = Spactron.getInstance();
        if (sInstance == null) {
            sInstance = new CountryListFactory();
        }
        return sInstance;
    }

    private CountryListFactory() {
    }


    /**
     * When data already exists it is delivered at once, and with forceFlag true a refresh still
     * follows, so the callback can fire twice; before the first success a request always goes out.
     */
    public void initialize(@NonNull final Handler.Callback callback, boolean forceFlag, final boolean sortedFlag) {

        if (isInitialized) {
            reply(callback, sortedFlag);
            if (forceFlag == false) {
                return;
            }
        }

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = mContext.getResources().getString(R.string.fetch_call_rates);
                // Tagged with TAG so that finalize can cancel any requests still pending.
                Spactron.getInstance().addToRequestQueue(new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                Type type = new TypeToken<List<CallRate>>() {
                                }.getType();
                                // The custom deserializer keeps only the object elements of the
                                // reply array.
                                Gson gson = new GsonBuilder().registerTypeAdapter(type, getDeserializer()).create();
                                List<CallRate> callRates = gson.fromJson(response.toString(), type);
                                syncCountryHashMapWithServerRates(callRates);
                                reply(callback, sortedFlag);
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Message msg = new Message();
                                // With cached data a failure still sends what 0 and the old data,
                                // so callers see stale results; only before the first success does
                                // it send what 1 with the VolleyError.
                                msg.what = isInitialized ? 0 : 1;
                                msg.obj = isInitialized ? (sortedFlag ? mSortedCountryList : mCountryHashMapByName) : error;
                                callback.handleMessage(msg);

                            }
                        }
                ), TAG);
            }
        });

        th.start();
    }

    private void reply(Handler.Callback callback, boolean sortedFlag) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = sortedFlag ? mSortedCountryList : mCountryHashMapByName;
        callback.handleMessage(msg);
    }

    private void syncCountryHashMapWithServerRates(List<CallRate> callRates) {
        // The name map is rebuilt from assets on every sync; a country with rates gets its ISO-keyed
        // entry put back in it, which keeps its rates across syncs.
        mCountryHashMapByName = readAssets();
        // If the asset read failed, the name map is null, nothing here runs, and the reply that
        // follows sends a null map or the previous sorted list.
        if (mCountryHashMapByName != null) {
            Country c;
            // A rate whose country name has no exact key in the asset map, for example "Thailand"
            // taken from "Thailand - Fixed", is dropped without notice.
            for (CallRate rate : callRates) {
                c = mCountryHashMapByName.get(rate.getCountryName());
                if (c == null) {
                    continue;
                }
                // Rates go to the first Country object stored for that ISO code, so the entry
                // stays the same across syncs, and the name map holds that same entry.
                if (mCountryHashMapByIso.containsKey(c.isoCode)) {
                    mCountryHashMapByName.put(rate.getCountryName(), mCountryHashMapByIso.get(c.isoCode).addCallRate(rate));
                    continue;
                }
                mCountryHashMapByIso.put(c.isoCode, c.addCallRate(rate));
            }
            // Built from the ISO map, so the list holds only countries that have received a rate
            // in any sync so far, sorted by name.
            mSortedCountryList = new ArrayList<>(mCountryHashMapByIso.values());
            Collections.sort(mSortedCountryList);
            isInitialized = true;
        }
    }

    /**
     * Joins the asset's lines without separators, which JSON tolerates, and parses them into a
     * name-to-Country map; an IO failure returns null, and the reader is closed in every case.
     */
    private HashMap<String, Country> readAssets() {
        AssetManager assets = Spactron.getContext().getAssets();
        BufferedReader reader = null;
        HashMap<String, Country> countryHashMap;

        Type type = new TypeToken<HashMap<String, Country>>() {
        }.getType();

        try {
            reader = new BufferedReader(new InputStreamReader(assets.open("countryList.json")));
            StringBuilder countrySb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                countrySb.append(line);
            }
            countryHashMap = mGson.fromJson(countrySb.toString(), type);

        } catch (IOException e) {
            e.printStackTrace();
            countryHashMap = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return countryHashMap;
    }

    private JsonDeserializer getDeserializer() {
        return new JsonDeserializer<List<CallRate>>() {
            @Override
            public List<CallRate> deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                List<CallRate> lst;
                if (json.isJsonArray()) {
                    JsonArray array = json.getAsJsonArray();
                    lst = new ArrayList<>(array.size());
                    for (JsonElement jsonElement : array) {
                        if (jsonElement.isJsonObject()) {
                            lst.add(mGson.fromJson(jsonElement, CallRate.class));
                        }
                    }
                } else {
                    lst = null;
                }

                return lst;
            }
        };
    }

    /**
     * Cancels requests still queued under TAG when this object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Spactron.getInstance().cancelPendingRequests(TAG);
    }
}
