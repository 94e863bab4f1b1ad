package com.alletec.eurotaxi.interfaces;

/**
 * Receives the results of NvTaxiInsertFare and NvTaxiGetFarePrice.
 */
public interface NvTaxiFareInterface {
    /**
     * Status of the fare request, or null on any failure.
     */
    void finishedInsertFare(String output);

    /**
     * Status of the price request, or null on any failure.
     */
    void finishedGetFarePrice(String output);
}
