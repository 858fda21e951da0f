package com.rallelix.diodict.billing.api.model

/**
 * A product's id and its price as the store formats it, for display.
 */
class SkuDetails(val sku: String, val price: String)
