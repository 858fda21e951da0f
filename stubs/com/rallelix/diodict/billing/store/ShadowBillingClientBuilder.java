package com.rallelix.diodict.billing.store;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for Google Play's billing service, which can't be had here. A Robolectric shadow of Play Billing's
 * BillingClient.Builder, registered for every run and test in src/test/resources/robolectric.properties
 * (shadows=...): the client it builds is a {@link PlayStoreStandIn},
 * a store that answers unpaid (nothing bought, no product details, a purchase flow that never completes).
 * The shadowed class is instrumented because the shadow is registered; no instrumentedPackages entry is needed.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;

    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        // Skips Play Billing's build() checks, such as for a listener.
        return new PlayStoreStandIn(listener);
    }
}
