package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetTopics.
 */
public interface NvTaxiGetTopicsInterface {
    /**
     * The topics as JSON array text and the status; both null on any failure.
     */
    void finishedGetTopics(String topics, String result);
}
