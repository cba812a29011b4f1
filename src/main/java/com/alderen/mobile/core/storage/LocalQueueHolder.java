/*
 * Creates the single LocalMessageQueue when the enum class initializes, which happens on first
 * access.
 */
package com.alderen.mobile.core.storage;

enum LocalQueueHolder {

    LocalQueue(new LocalMessageQueue());

    LocalMessageQueue queue;

    private LocalQueueHolder(LocalMessageQueue queue) {
        this.queue = queue;
    }
}
