/*
 * Packet states; buildPackage sets OK or FAIL, and Delete is the default.
 */
package com.alderen.mobile.core.transport;

enum PackageStatus {
    OK, FAIL, Delete
}
