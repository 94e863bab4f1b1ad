package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiInsertClient.
 */
public interface NvTaxiClientInterface {
    /**
     * Status of the registration, or null on any failure.
     */
    void finishedInsertClient(String output);
}
