/*
 * Enum constant holding the single Configurator that getInstance returns.
 */
package com.alderen.mobile.agent;

enum ConfiguratorHolder {
    Initiator(new Configurator());

    Configurator instance;

    ConfiguratorHolder(Configurator p) {
        this.instance = p;
    }
}
