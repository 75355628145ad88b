package com.talderex.push;

/**
 * Declares the permissions for controlling and interacting with PushService.
 *
 */
public final class Manifest {

    /**
     * Permission strings the service side checks; the broadcast client sends with CONTROL_SERVICE,
     * so receivers must hold it.
     */
    public static final class permission {

        /**
         * Permission for controlling PushService.
         */
        public static final String CONTROL_SERVICE = "com.talderex.artery.CONTROL_SERVICE";

        /**
         * Permission for receiving message from PushService.
         */
        public static final String RECEIVE_MESSAGE = "com.talderex.artery.RECEIVE_MESSAGE";
    }
}
