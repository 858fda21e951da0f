package com.rallelix.diodict.billing.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for Google Play's billing service (see {@link ShadowBillingClientBuilder}): a BillingClient with a
 * store of its own on this machine. Setup succeeds; it sells nothing (no product details), so a purchase flow
 * never completes, and it owns no purchases. Only a test's own call, {@link #addPurchase}, puts a purchase in
 * the store: it is signed with the store's key (SHA1withRSA over the purchase JSON, as Play signs), whose public
 * half {@link #getPublicKey} gives, and the app's listener hears of it. Answers come on the main looper.
 */
public class PlayStoreStandIn extends BillingClient {
    /**
     * Unlike Play's BillingClient, which talks to the Play Store app, the key and purchases here
     * are static fields of this process, shared by every client built in it.
     */
    private static KeyPair keyPair;
    private static final List<Purchase> owned = new ArrayList<>();
    private static WeakReference<Object> ownerApp = new WeakReference<>(null);
    private static PlayStoreStandIn current;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    PlayStoreStandIn(PurchasesUpdatedListener listener) {
        this.listener = listener;
        current = this;
    }

    /** The purchases of the running application (ActivityThread.currentApplication(), a hidden call). */
    private static synchronized List<Purchase> owned() {
        Object app;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            app = null;
        }
        // The purchase list is emptied whenever the running application object differs from the
        // last one seen; Play keeps purchases per account across app starts.
        if (app != ownerApp.get()) {
            owned.clear();
            ownerApp = new WeakReference<>(app);
        }
        return owned;
    }

    private static synchronized KeyPair keys() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** The store's public key, Base64 (X.509), as an app would hold it to check purchase signatures. */
    public static String getPublicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** For a test: the store records a purchase of {@code sku} and tells the app's client, as after a purchase flow. */
    public static Purchase addPurchase(String sku) {
        Purchase purchase;
        synchronized (PlayStoreStandIn.class) {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA.STAND-IN-" + (owned().size() + 1))
                        .put("packageName", "com.rallelix.diodict.five")
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", "token-" + sku)
                        .put("acknowledged", false);
                String data = json.toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keys().getPrivate());
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                purchase = new Purchase(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            } catch (JSONException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            owned().add(purchase);
        }
        PlayStoreStandIn client = current;
        if (client != null && client.listener != null && client.isReady()) {
            List<Purchase> bought = Collections.singletonList(purchase);
            client.handler.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        }
        return purchase;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned());
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Unlike Play, whose client passes through CONNECTING, the state becomes CONNECTED at
        // once, before the setup callback runs.
        state = ConnectionState.CONNECTED;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
        if (current == this) current = null;
    }

    private int readyCode() {
        return isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported, whatever Play would answer.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** The flow opens and is never completed: no purchase comes of it. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(readyCode());
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener confirmationListener) {
        // Unlike Play, no price-change dialog is shown; the answer is always ITEM_NOT_OWNED.
        handler.post(() -> confirmationListener.onPriceChangeConfirmationResult(result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Only in-app purchases are listed; a query for subscriptions gets an empty list.
        return new Purchase.PurchasesResult(result(readyCode()),
                isReady() && SkuType.INAPP.equals(skuType) ? ownedPurchases() : Collections.emptyList());
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        Purchase.PurchasesResult purchases = queryPurchases(skuType);
        handler.post(() -> responseListener.onQueryPurchasesResponse(purchases.getBillingResult(), purchases.getPurchasesList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        int code = readyCode();
        // Unlike Play, the history is always empty, even when purchases are owned.
        handler.post(() -> historyListener.onPurchaseHistoryResponse(result(code), Collections.emptyList()));
    }

    /** Nothing is on sale here: no product has details. */
    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        int code = readyCode();
        handler.post(() -> detailsListener.onSkuDetailsResponse(result(code), Collections.emptyList()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        // Acknowledging records nothing: the stored purchase JSON keeps acknowledged false, so
        // later queries still report the purchase as unacknowledged, unlike Play.
        int code = ownsToken(params.getPurchaseToken()) ? readyCode() : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result(code)));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = ownsToken(token) ? readyCode() : BillingResponseCode.ITEM_NOT_OWNED;
        if (code == BillingResponseCode.OK) {
            synchronized (PlayStoreStandIn.class) {
                owned().removeIf(p -> p.getPurchaseToken().equals(token));
            }
        }
        handler.post(() -> consumeListener.onConsumeResponse(result(code), token));
    }

    private static synchronized boolean ownsToken(String token) {
        for (Purchase p : owned()) if (p.getPurchaseToken().equals(token)) return true;
        return false;
    }
}
