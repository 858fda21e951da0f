/*
 * Implementers expose one read-only value of type T.
 */
package com.rallelix.diodict.common.util

interface HasValue<T> {
    val value: T
}
