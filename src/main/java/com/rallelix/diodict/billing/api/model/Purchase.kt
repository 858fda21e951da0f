/*
 * Models a purchase as an immutable holder of one SKU string.
 */
package com.rallelix.diodict.billing.api.model

class Purchase(val sku: String)
