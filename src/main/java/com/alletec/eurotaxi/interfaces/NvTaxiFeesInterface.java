package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetFees.
 */
public interface NvTaxiFeesInterface {
    /**
     * Status once the fees table is replaced, or null on any failure.
     */
    void finishedGetFees(String result);
}
