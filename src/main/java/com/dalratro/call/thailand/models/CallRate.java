/*
 * Models one server rate row as description text plus a rate string; equality and hashing both use
 * the derived country, fixed-line flag and numeric rate, so rows alike in those three count as
 * one.
 */
package com.dalratro.call.thailand.models;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CallRate {
    @SerializedName("description")
    public String description;

    @SerializedName("voice_rate")
    public String rate;

    public String getCountryName() {
        return description.contains("-") ? description.split("-")[0].trim() : description;
    }

    public boolean isForFixed() {
        return description.toLowerCase().contains("fixed");
    }

    public float getRate() {
        // Takes the first number found in the rate text, so "0.05 USD" gives 0.05; text with no
        // number gives 0.
        String rex_expr = "[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?";
        Matcher matcher = Pattern.compile(rex_expr).matcher(rate);
        return matcher.find() ? Float.parseFloat(matcher.group()) : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallRate)) {
            return false;
        }

        CallRate rhs = (CallRate) o;
        // Compares derived values, not raw fields, so "Laos - Mobile" and "Laos -Mobile" are
        // equal.
        return new EqualsBuilder()
                .append(this.getCountryName(), rhs.getCountryName())
                .append(this.isForFixed(), rhs.isForFixed())
                .append(this.getRate(), rhs.getRate())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.getCountryName()).append(this.getRate()).append(this.isForFixed()).toHashCode();
    }
}
