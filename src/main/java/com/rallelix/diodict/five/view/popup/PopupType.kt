/*
 * Three popup kinds by text layout: single, multi and warning.
 */
package com.rallelix.diodict.five.view.popup

enum class PopupType {
    TEXT_SINGLE,
    TEXT_MULTI,
    TEXT_WARNING
}
