/*
 * Creates the single QueueCleanService when the enum class initializes, which happens on first
 * access.
 */
package com.alderen.mobile.core.transport;

enum CleanServiceHolder {

    CleanService(new QueueCleanService());

    QueueCleanService service;

    private CleanServiceHolder(QueueCleanService service) {
        this.service = service;
    }
}
