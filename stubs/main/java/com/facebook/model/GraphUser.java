package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the signed-in person.
 */
public interface GraphUser {

    String getId();

    Object getProperty(String propertyName);
}
