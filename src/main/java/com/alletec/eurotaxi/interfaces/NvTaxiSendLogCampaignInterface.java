package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiSendLogCampaign.
 */
public interface NvTaxiSendLogCampaignInterface {
    /**
     * The campaign log id and the status; the status is null on any failure.
     */
    void finishedSendLogCampaign(String ids, String output);
}
