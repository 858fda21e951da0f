/*
 * Pairs each of two SKU kinds with its lowercase string value.
 */
package com.rallelix.diodict.billing.api.define

enum class SkuType(val value: String){
    INAPP("inapp"),
    SUBS("subs")
}
