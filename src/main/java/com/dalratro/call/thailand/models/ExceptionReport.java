/*
 * Carries a crash report's device, version, stack trace and package details as plain fields.
 */
package com.dalratro.call.thailand.models;

public class ExceptionReport {
    public String phoneModel;
    public String androidVersion;
    public String stackTrace;
    public String appVersion;
    public String packageName;

}
