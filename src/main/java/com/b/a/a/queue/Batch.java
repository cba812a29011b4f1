/*
 * Serializable list of event entries with a sequence number.
 */
package com.b.a.a.queue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Batch implements Serializable {
    private List events;
    /**
     * Transient, so it reads back as 0 after deserialization until it is set again.
     */
    private transient int sequence;

    public Batch() {
        events = new ArrayList();
    }

    public List getEvents() {
        return events;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setEvents(List events) {
        this.events = events;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        // Turns k=v map entries into k:v, and changes any other = in the text too.
        return events.toString().replace("=", ":");
    }
}
