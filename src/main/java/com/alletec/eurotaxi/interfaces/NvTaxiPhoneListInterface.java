package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetPhoneList.
 */
public interface NvTaxiPhoneListInterface {
    /**
     * The operator numbers as JSON array text, or null on any failure.
     */
    void finishedGetPhoneList(String phoneList);
}
