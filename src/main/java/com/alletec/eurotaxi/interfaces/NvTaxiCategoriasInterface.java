package com.alletec.eurotaxi.interfaces;

/**
 * Receives the result of NvTaxiGetCategorias.
 */
public interface NvTaxiCategoriasInterface {
    /**
     * Status of the categories request, or null on any failure.
     */
    void finishedGetCategorias(String result);
}
