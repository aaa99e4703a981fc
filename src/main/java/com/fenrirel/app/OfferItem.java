/*
 * Plain holder of one offer: the constructor stores its four arguments in the order name, id,
 * cost, price, and each getter returns one of them unchanged, without parsing or checks.
 */
package com.fenrirel.app;

/**
 * Holds one offer: its name, id, cost and price, all kept as strings.
 */
public class OfferItem {
    /**
     * Package-private, so classes in the same package can read or replace these values without the
     * getters.
     */
    String OfferName;
    String OfferId;
    String OfferCost;
    String OfferPrice;

    public OfferItem(String OfferName, String OfferId, String OfferCost, String OfferPrice) {
        this.OfferName = OfferName;
        this.OfferId = OfferId;
        this.OfferCost = OfferCost;
        this.OfferPrice = OfferPrice;
    }

    public String getOfferName() {
        return OfferName;
    }

    public String getOfferId() {
        return OfferId;
    }

    public String getOfferCost() {
        return OfferCost;
    }

    public String getOfferPrice() {
        return OfferPrice;
    }
}
