/*
 * Pairs a Notification with an isNew marker, held as an int, and a time string; all three are
 * public and set by the constructor.
 */
package com.talderex.group.model;

/**
 * 为了标注消息是否为新消息
 *
 */
public class NativeNotification {

    public Notification notification;

    public int isNew;

    public String time;

    public NativeNotification(Notification notification, int isNew, String time) {
        this.notification = notification;
        this.isNew = isNew;
        this.time = time;
    }

}
