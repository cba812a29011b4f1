/*
 * Enum constant holding the single EventBuffer returned by EventBuffer.getInstance.
 */
package com.alderen.mobile.agent;

enum BufferHolder {
    MsgConsumer(new EventBuffer());

    EventBuffer instance;
    BufferHolder(EventBuffer p) {
        instance = p;
    }
}
