/*
 * Singleton facade over DataStorage: saves event lists and loads them by passing 400 to
 * DataStorage.load.
 */
package com.alderen.mobile.agent;

import com.alderen.mobile.core.transport.DataStorage;

import java.util.List;

public class EventBuffer {
    EventBuffer() {
    }

    public static EventBuffer getInstance() {
        return BufferHolder.MsgConsumer.instance;
    }

    public void saveEvents(List events) {
        // Null or empty lists return without touching DataStorage.
        if (events == null || events.isEmpty()) {
            return;
        }
        DataStorage.getInstance().save(events);
    }

    public List loadEvents() {
        return DataStorage.getInstance().load(400);
    }
}
