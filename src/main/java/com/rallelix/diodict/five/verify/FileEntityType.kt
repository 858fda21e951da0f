/*
 * Names the four file kinds used to key engine versions and downloads.
 */
package com.rallelix.diodict.five.verify

enum class FileEntityType {
    DICTIONARY,
    TTS,
    DHWR,
    LEMMA,
}
