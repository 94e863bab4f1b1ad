package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiRating.
 */
public interface NvTaxiRatingInterface {
    /**
     * The reply's Status ("Ok" or an error word), or null on any failure.
     */
    void finishedRating(String output);
}
