/*
 * Lists seven billing request kinds as plain enum constants, NONE first.
 */
package com.rallelix.diodict.billing.model

enum class RequestType {
    NONE,
    INIT,
    PURCHASE_ERROR,
    GET_PURCHASE,
    CONSUME,
    SKU_DETAIL,
    RE_REQUEST
}
