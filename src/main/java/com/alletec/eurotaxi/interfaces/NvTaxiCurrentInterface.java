package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetCurrentFares.
 */
public interface NvTaxiCurrentInterface {
    /**
     * Status once the currentfares table is filled, or null on any failure.
     */
    void finishedGetCurrentFares(String result);
}
