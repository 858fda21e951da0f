/*
 * Wraps one Play BillingClient for an Activity and turns its callbacks into calls on a
 * BillingUpdatesListener: failures arrive as a response code tagged with the RequestType of the
 * request that hit them, and purchase lists arrive as verified Purchase values. All requests share
 * the nullable client and the isServiceConnected flag. A request whose connection fails is
 * dropped, not queued. Store results come back on billing callbacks, and every purchase list
 * passes through verifiedPurchases, which also acknowledges new purchases. Once destroy has run,
 * the client is gone and every later request only reports BILLING_MANAGER_NOT_INITIALIZED.
 */
package com.rallelix.diodict.billing

import android.app.Activity
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.rallelix.diodict.billing.api.define.ResponseCode
import com.rallelix.diodict.billing.api.define.SkuType
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.api.model.SkuDetails
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.common.setting.DictSettings
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The app's side of Google Play billing. It connects on creation, reports INIT and then the purchases it
 * finds. A purchase counts only when its signature verifies against base64Key (the app's public key from
 * the store), so with no key nothing is purchased. Every store call goes through executeServiceRequest,
 * which reconnects first when needed; a failed connection is reported with the request's type.
 */
class BillingManager(
    private val activity: Activity,
    private val base64Key: String = DictSettings.KEY,
    private val listener: BillingUpdatesListener
) : PurchasesUpdatedListener {

    /**
     * The only OK code this receives comes from the successful connection at creation. Every other
     * code here is a failure: a setup error, a failed query, BILLING_UNAVAILABLE or a missing
     * client.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished(billingResponseCode: Int, requestType: RequestType)
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * Receives the store's response code unchanged, even on failure, with an empty list when the
     * store returns no details.
     */
    interface SkuDetailsResponseListener {
        fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>)
    }

    /**
     * The client is built with this as its PurchasesUpdatedListener, so finished purchase flows
     * return to onPurchasesUpdated. It is nullable so that destroy can drop it.
     */
    private var billingClient: BillingClient? =
        BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    /**
     * This flag is set only by the connection callbacks and by destroy. executeServiceRequest also
     * requires isReady, so a true flag alone never skips reconnecting.
     */
    private var isServiceConnected = false

    /**
     * On a failed first connection, only the error code is reported, with INIT, and no purchase
     * query runs.
     */
    init {
        startServiceConnection({
            listener.onBillingClientSetupFinished(BillingResponseCode.OK, RequestType.INIT)
            queryPurchases(RequestType.INIT)
        }, RequestType.INIT)
    }

    /**
     * onConnected runs only after a successful setup. On failure the callback is discarded and the
     * code goes to listener with requestType, so the request never runs.
     */
    private fun startServiceConnection(onConnected: () -> Unit, requestType: RequestType) {
        // After destroy there is no client, so the request is reported as
        // BILLING_MANAGER_NOT_INITIALIZED and nothing starts.
        val client = billingClient ?: return listener.onBillingClientSetupFinished(
            ResponseCode.BILLING_MANAGER_NOT_INITIALIZED, requestType)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    isServiceConnected = true
                    onConnected()
                } else {
                    listener.onBillingClientSetupFinished(billingResult.responseCode, requestType)
                }
            }

            // This only clears the flag and starts no reconnect; the next request through
            // executeServiceRequest makes the new connection.
            override fun onBillingServiceDisconnected() {
                isServiceConnected = false
            }
        })
    }

    /** Runs the request now when connected, else after connecting. */
    fun executeServiceRequest(runnable: () -> Unit, requestType: RequestType) {
        if (isServiceConnected && billingClient?.isReady == true) runnable()
        else startServiceConnection(runnable, requestType)
    }

    /** Reports the verified purchases the store holds for this user (the whole list, possibly empty). */
    fun queryPurchases(requestType: RequestType) {
        // Queries INAPP purchases only. Any non-OK result goes to the listener as a setup failure
        // tagged with the caller's requestType.
        executeServiceRequest({
            billingClient?.queryPurchasesAsync(SkuType.INAPP.value) { result, purchases ->
                if (result.responseCode == BillingResponseCode.OK) {
                    listener.onPurchasesUpdated(verifiedPurchases(purchases))
                } else {
                    listener.onBillingClientSetupFinished(result.responseCode, requestType)
                }
            }
        }, requestType)
    }

    /**
     * The listener parameter shadows the class field. Product details go to this parameter, while
     * a failed connection goes to the class listener tagged SKU_DETAIL.
     */
    fun querySkuDetailsAsync(type: SkuType, skus: ArrayList<String>, listener: SkuDetailsResponseListener) {
        executeServiceRequest({
            val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type.value).build()
            // Product ids the store has no details for are simply absent from the result, and a
            // null list becomes an empty one.
            billingClient?.querySkuDetailsAsync(params) { result, details ->
                listener.onSkuDetailsResponse(result.responseCode,
                    details.orEmpty().map { SkuDetails(it.sku, it.price) })
            }
        }, RequestType.SKU_DETAIL)
    }

    /** Opens the store's purchase screen for the product; the result comes to onPurchasesUpdated. */
    fun initiatePurchaseFlow(sku: String, type: SkuType) {
        // launchBillingFlow needs a SkuDetails object, so the product's details are fetched first
        // and the flow is launched from that callback. A failed connection is reported as
        // PURCHASE_ERROR.
        executeServiceRequest({
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(type.value).build()
            billingClient?.querySkuDetailsAsync(params) { result, details ->
                val skuDetails = details?.firstOrNull { it.sku == sku }
                // An unknown product or a failed query is only logged, and the listener hears
                // nothing.
                if (skuDetails == null) {
                    Log.i(TAG, "no product details for $sku (${result.responseCode})")
                    return@querySkuDetailsAsync
                }
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                val code = billingClient?.launchBillingFlow(activity, flowParams)?.responseCode
                // Only BILLING_UNAVAILABLE is reported from the launch; other launch codes go
                // unreported here, and the flow's own outcome comes through onPurchasesUpdated.
                if (code == BillingResponseCode.BILLING_UNAVAILABLE) {
                    listener.onBillingClientSetupFinished(code, RequestType.PURCHASE_ERROR)
                }
            }
        }, RequestType.PURCHASE_ERROR)
    }

    /** A finished purchase flow: the whole purchase list is queried again and reported. */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<com.android.billingclient.api.Purchase>?) {
        // The purchases passed in are ignored and the full list is queried again, so it gets the
        // same verification and acknowledgement as at start. ITEM_ALREADY_OWNED is handled like OK
        // so an owned product is still reported. Other codes, a cancel included, are only logged.
        when (billingResult.responseCode) {
            BillingResponseCode.OK, BillingResponseCode.ITEM_ALREADY_OWNED -> queryPurchases(RequestType.GET_PURCHASE)
            else -> Log.i(TAG, "purchase flow ended with ${billingResult.responseCode}")
        }
    }

    /**
     * The flag is cleared together with the client, so a later request goes to
     * startServiceConnection and reports BILLING_MANAGER_NOT_INITIALIZED.
     */
    fun destroy() {
        billingClient?.endConnection()
        billingClient = null
        isServiceConnected = false
    }

    /**
     * Keeps only purchases in the PURCHASED state (pending ones drop out) that also carry a valid
     * signature, then yields one Purchase per product id. For example, A (purchased, signed, skus
     * [x, y]) plus B (pending) gives [Purchase(x), Purchase(y)].
     */
    private fun verifiedPurchases(purchases: List<com.android.billingclient.api.Purchase>): List<Purchase> {
        val verified = purchases.filter {
            it.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED &&
                    isSignatureValid(it.originalJson, it.signature)
        }
        // Each unacknowledged verified purchase is acknowledged in the background. The result is
        // only logged, and the list is returned without waiting for it.
        verified.filter { !it.isAcknowledged }.forEach {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
            billingClient?.acknowledgePurchase(params) { result -> Log.i(TAG, "acknowledged: ${result.responseCode}") }
        }
        return verified.flatMap { it.skus }.map { Purchase(it) }
    }

    /** SHA1withRSA over the purchase data with the app's public key; without a key nothing verifies. */
    private fun isSignatureValid(signedData: String, signature: String): Boolean {
        // A missing key or signature returns false before any key parsing.
        if (base64Key.isEmpty() || signature.isEmpty()) return false
        return try {
            // The key is decoded again on every call. A malformed key or signature throws and
            // lands in the catch, which returns false.
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // The purchase JSON's UTF-8 bytes are verified exactly as given, without
                // reparsing.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            Log.e(TAG, "purchase signature not checked: $e")
            false
        }
    }

    companion object {
        private const val TAG = "BillingManager"
    }
}
