package com.facebook;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the "me" request answers at
 * once with the person signed in to the stand-in's session (id 1000000001, me@example.com).
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback mCallback;

    private Request(GraphUserCallback callback) {
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        mCallback.onCompleted(new GraphUser() {
            @Override
            public String getId() {
                return "1000000001";
            }

            @Override
            public Object getProperty(String propertyName) {
                return "email".equals(propertyName) ? "me@example.com" : null;
            }
        }, new Response());
    }
}
