package com.dalratro.call.thailand.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One generated voucher of get_vouchers_url, populated by Gson from the server's JSON field names.
 */
public class Voucher {

    @Expose
    @SerializedName("voucherCode")
    private String voucherCode;

    @Expose
    @SerializedName("amount")
    private double amount;

    public String getVoucherCode() {
        return voucherCode;
    }

    public double getAmount() {
        return amount;
    }
}
