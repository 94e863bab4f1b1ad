package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetDriverPosition.
 */
public interface NVTaxiGetDriverPositionInterface {
    /**
     * The reply's Status, or null on any failure.
     */
    void finishedGetDriverPosition(String status);
}
