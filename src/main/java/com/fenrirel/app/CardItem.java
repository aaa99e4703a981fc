/*
 * Plain holder for a card's id, name and amount, all strings; only name and amount have getters.
 */
package com.fenrirel.app;

public class CardItem {
    String CardId;
    String CardName;
    String CardAmount;

    public String getCardName() {
        return CardName;
    }

    public String getCardAmount() {
        return CardAmount;
    }

    public CardItem(String id, String name, String amount) {
        super();
        CardId = id;
        CardName = name;
        CardAmount = amount;
    }

}
