/*
 * Enum constant holding the single MobileAgent, created when the enum class initializes.
 */
package com.alderen.mobile.agent;

enum AgentHolder {
    UBTMobileAgent(new MobileAgent());
    MobileAgent agent = null;
    private AgentHolder(MobileAgent ubtMobileAgent) {
        this.agent = ubtMobileAgent;
    }
}
