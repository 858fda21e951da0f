/*
 * Defines one billing response code constant, the negative value -3.
 */
package com.rallelix.diodict.billing.api.define

object ResponseCode {
    const val BILLING_MANAGER_NOT_INITIALIZED = -3
}
