/*
 * Enum whose single constant holds one QueueDumpService created at class initialization.
 */
package com.alderen.mobile.core.transport;

enum DumpServiceHolder {
    QueueDump(new QueueDumpService());

    QueueDumpService service;

    DumpServiceHolder(QueueDumpService service) {
        this.service = service;
    }
}
