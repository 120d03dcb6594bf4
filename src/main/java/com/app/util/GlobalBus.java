/*
 * Gives every caller the one default EventBus, so posters and subscribers meet on the same
 * instance.
 */
package com.app.util;

import org.greenrobot.eventbus.EventBus;

public class GlobalBus {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
