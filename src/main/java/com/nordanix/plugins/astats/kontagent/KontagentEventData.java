/*
 * Holds a revenue amount in cents together with its already-built parameter map, so the pair can
 * be queued and sent later. Instances can only be made through the static Create factory, because
 * the constructor is private.
 */
package com.nordanix.plugins.astats.kontagent;

import java.util.Map;

public class KontagentEventData {
    int price;
    Map<String, String> params;
    
    /**
     * Initialize
     * @param priceInCents
     * @param kParams
     */
    private KontagentEventData (int priceInCents, Map<String, String> kParams)
    {
        this.price = priceInCents;
        // The map is stored by reference, so any later change to the caller's map shows through
        // getParams.
        this.params = kParams;
    }
    
    /**
     * Create Object of KontagentEventData
     * @param priceInCents
     * @param kParams
     * @return KontagentEventData
     */
    public static KontagentEventData Create (int priceInCents, Map<String, String> kParams)
    {
        return new KontagentEventData(priceInCents, kParams);
    }
    
    public int getPrice()
    {
        return this.price;
    }
    
    public Map<String, String> getParams()
    {
        return this.params;
    }
}
