package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiHasFareStarted.
 */
public interface NVTaxiHasFareStartedInterface {
    /**
     * "Ok", "NoFare", or null on any failure.
     */
    void finishedHasFareStarted(String result);
}
