/*
 * Holds one serialized payload, its status and the batch sequences it carries.
 */
package com.alderen.mobile.core.transport;

import java.util.ArrayList;
import java.util.List;

public class DispatchPacket {
    List eventIds = new ArrayList();
    String payload = null;
    PackageStatus status = PackageStatus.Delete;

    DispatchPacket() {}
}
