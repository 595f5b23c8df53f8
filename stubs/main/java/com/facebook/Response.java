package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the answer of a request,
 * which no caller reads.
 */
public class Response {
}
