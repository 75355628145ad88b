/*
 * Returns a new PushMessageProcessor bound to the given PushService on every call; nothing is
 * cached.
 */
package com.talderex.push.processor;

import com.talderex.push.service.PushService;

public class MessageProcessorFactory {
    public static MessageProcessor newProcessor(PushService service) {
        return new PushMessageProcessor(service);
    }
}
