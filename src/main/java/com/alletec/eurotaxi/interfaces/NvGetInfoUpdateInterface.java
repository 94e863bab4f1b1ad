package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of GetInfoUpdate.
 */
public interface NvGetInfoUpdateInterface {
    /**
     * The latest version and 1 when it is newer than this one, 0 otherwise; (null, 0) on any failure.
     */
    void finishedGetInfoUpdate(String version, int result);
}
