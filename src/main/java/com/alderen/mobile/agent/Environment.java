/*
 * Deployment environments passed to MobileAgent.init; the tests pass PRD.
 */
package com.alderen.mobile.agent;

public enum Environment {
    PRD, UAT, FWS, LPT, FAT, TEST, DEV
}
