/*
 * Enum constant holding the single EventProducer that getInstance returns.
 */
package com.alderen.mobile.agent;

enum ProducerHolder {
    MsgProducer(new EventProducer());

    EventProducer instance;
    ProducerHolder(EventProducer p) {
        instance = p;
    }
}
