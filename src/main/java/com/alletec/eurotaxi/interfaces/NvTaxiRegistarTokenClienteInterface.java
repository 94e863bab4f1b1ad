package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiRegistarTokenCliente.
 */
public interface NvTaxiRegistarTokenClienteInterface {
    /**
     * Status of the push token registration, or null on any failure.
     */
    void finishedRegistarTokenCliente(String result);
}
