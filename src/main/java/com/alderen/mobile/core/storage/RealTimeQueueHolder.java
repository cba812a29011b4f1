/*
 * Creates the single RealTimeSendQueue when the enum class initializes, which happens on first
 * access.
 */
package com.alderen.mobile.core.storage;

enum RealTimeQueueHolder {
    RealTimeSendQueue(new RealTimeSendQueue());

    RealTimeSendQueue queue;

    private RealTimeQueueHolder(RealTimeSendQueue queue) {
        this.queue = queue;
    }
}
