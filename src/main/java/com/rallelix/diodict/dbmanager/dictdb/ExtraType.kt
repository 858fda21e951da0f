/*
 * Kind of an extra DB, tested by DictDBManager's kanji, Pinyin and Zhuyin checks.
 */
package com.rallelix.diodict.dbmanager.dictdb

enum class ExtraType {
    KANJI,
    PINYIN,
    ZHUYIN
}
