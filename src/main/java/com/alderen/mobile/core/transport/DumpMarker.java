/*
 * Declares an empty package-private class with no members.
 */
package com.alderen.mobile.core.transport;

class DumpMarker {
}
