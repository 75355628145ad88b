/*
 * Declares a utility class that has no members.
 */
package com.talderex.push.internal.util;

public class BroadcastUtils {

}
