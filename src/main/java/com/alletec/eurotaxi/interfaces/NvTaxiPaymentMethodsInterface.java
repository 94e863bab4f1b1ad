package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetPaymentMethods.
 */
public interface NvTaxiPaymentMethodsInterface {
    /**
     * Status once the payments table is replaced, or null on any failure.
     */
    void finishedGetPaymentMethods(String result);
}
