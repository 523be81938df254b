/*
 * Stand-in for the Stripe Android SDK's card (see Stripe in the folder above): the card data the
 * app hands to createToken.
 */
package com.stripe.android.model;

public class Card {
    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
    }
}
