/*
 * Empty package-private class with a no-argument constructor; it holds no state and no behaviour.
 */
package com.alderen.mobile.core.transport;

class DumpStub {

  DumpStub() {

  }
}
