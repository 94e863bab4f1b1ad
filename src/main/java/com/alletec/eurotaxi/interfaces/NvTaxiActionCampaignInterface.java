package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiActionCampaign.
 */
public interface NvTaxiActionCampaignInterface {
    /**
     * "Ok", or null on any failure.
     */
    void finishedActionCampaign(String result);
}
