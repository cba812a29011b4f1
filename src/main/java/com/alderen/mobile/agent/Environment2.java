package com.alderen.mobile.agent;

public enum Environment2 {
    PRD, UAT, FWS, LPT, FAT, TEST, DEV
}
