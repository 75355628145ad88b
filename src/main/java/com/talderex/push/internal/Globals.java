/*
 * Process-wide volatile flags for service running and server connection, plus a numeric status
 * starting at 11.
 */
package com.talderex.push.internal;

public class Globals {

    public static volatile boolean sServiceRunning = false;
    public static volatile boolean sServerConnected = false;
    public static volatile int sServiceStatus = 11;

}
