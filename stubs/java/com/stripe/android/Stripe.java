/*
 * Stand-in for the Stripe Android SDK (a billing service, not rebuilt here). As shipped it
 * answers unpaid: every card is declined through onError. Only a test's own call to
 * setIssueTokens(true) makes it issue a token; nothing in the app sets it.
 */
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    private static boolean sIssueTokens = false;

    public static void setIssueTokens(boolean issueTokens) {
        sIssueTokens = issueTokens;
    }

    public void createToken(Card card, String publishableKey, TokenCallback callback) {
        // Calls back at once, not asynchronously like the SDK.
        if (sIssueTokens) {
            callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
        } else {
            callback.onError(new Exception("Your card was declined."));
        }
    }
}
