/*
 * Represents a country read from JSON, equal by case-insensitive ISO code and name, and gathers
 * its distinct call rates; the flag drawable is looked up by icon name once, then cached, falling
 * back to a default drawable.
 */
package com.dalratro.call.thailand.models;

import com.google.gson.annotations.Expose;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Country implements Comparable<Country> {
    @Expose
    public String name;
    @Expose
    public String code;
    @Expose
    public String icon;
    @Expose
    public String isoCode;
    @Expose
    public String alias;

    /**
     * Gson does not run the name constructor when building from JSON, so this list can be null
     * there; addCallRate creates it on demand.
     */
    @Expose(serialize = false, deserialize = false)
    private List<CallRate> callRates;

    @Expose(serialize = false, deserialize = false)
    private int resId = -1;

    public Country(String name) {
        this.name = name;
        this.alias = name;
        this.callRates = new ArrayList<>();
    }

    public List<CallRate> getCallRates() {
        return this.callRates;
    }

    /**
     * Skips a rate already present by CallRate equality and returns this, so the call can be
     * chained inside a map put.
     */
    public Country addCallRate(CallRate rate) {
        if (this.callRates == null)
            this.callRates = new ArrayList<>();

        if (!this.callRates.contains(rate))
            this.callRates.add(rate);

        return this;
    }

    public int getFlagResId() {
        // Any value not above zero, including the initial -1, triggers a lookup by lowercased icon
        // name; getIdentifier returns 0 when nothing matches, which maps to the fallback drawable.
        if (resId > 0) {
            return resId;
        }

        resId = Spactron.getInstance().getResources().getIdentifier(icon.toLowerCase(), "drawable", Spactron.getInstance().getPackageName());
        if (resId == 0)
            resId = R.drawable.upt;
        return resId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Country)) {
            return false;
        }

        Country rhs = (Country) o;
        return new EqualsBuilder()
                .append(isoCode.toLowerCase(), rhs.isoCode.toLowerCase())
                .append(name.toLowerCase(), rhs.name.toLowerCase())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the lowercased strings that equals compares, so equal objects hash alike.
        return new HashCodeBuilder().append(isoCode.toLowerCase()).append(name.toLowerCase()).toHashCode();
    }


    @Override
    public int compareTo(Country another) {
        // Orders by exact, case-sensitive name; a null argument sorts this country first.
        return (another == null) ? -1 : name.compareTo(another.name);
    }
}
