/*
 * Enum whose single constant holds one DataStorage created at class initialization.
 */
package com.alderen.mobile.core.transport;

enum StorageHolder {
    StorageService(new DataStorage());

    DataStorage storage;

    StorageHolder(DataStorage storage) {
        this.storage = storage;
    }
}
