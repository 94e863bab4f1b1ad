package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiReport.
 */
public interface NvTaxiReportInterface {
    /**
     * "Ok", or null on any failure.
     */
    void finishedReport(String output);
}
