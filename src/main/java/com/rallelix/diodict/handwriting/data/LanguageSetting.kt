/*
 * Holds a mode, language and option as three integers, compared by value.
 */
package com.rallelix.diodict.handwriting.data

data class LanguageSetting(val mode: Int, val language: Int, val option: Int)
