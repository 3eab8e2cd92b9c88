/*
 * The host is read once when the class loads, so the checkin.web_host property must be set before
 * first use.
 */
package com.jalvedex.checkin;

public final class CheckinConfig {

    // base address of the check-in servers, ending in '/'; the system property points it elsewhere
    public static final String DEFAULT_WEB_HOST = System.getProperty("checkin.web_host", "http://localhost:8080/");

    // the source label sent with each event
    public static final String SOURCE = "checkin";
}
