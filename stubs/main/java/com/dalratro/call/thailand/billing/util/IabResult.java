package com.dalratro.call.thailand.billing.util;

/**
 * Stand-in for the Google Play billing helper (a billing service, not rebuilt): the outcome of a
 * billing operation; response 0 is success.
 */
public class IabResult {

    private final int mResponse;

    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
