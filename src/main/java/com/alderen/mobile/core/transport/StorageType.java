package com.alderen.mobile.core.transport;

/**
 * Single-constant enum whose one constant holds a shared DataStorage, created when the enum class
 * is initialized.
 */
enum StorageType {
    StorageService(new DataStorage());

    DataStorage storage;

    StorageType(DataStorage storage) {
        this.storage = storage;
    }
}
