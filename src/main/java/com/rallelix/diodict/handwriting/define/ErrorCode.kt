/*
 * Lists handwriting error codes as enum constants, each with an ordinal following declaration
 * order.
 */
package com.rallelix.diodict.handwriting.define

enum class ErrorCode {
    ERR_NONE,
    ERR_ENGINE_CREATE_FAIL,
    ERR_LIB_PATH,
    ERR_RES_PATH,
    ERR_CLEAR_LANG,
    ERR_SET_RECOG,
    ERR_ADD_LANG,
    ERR_SET_ATTR,
    ERR_NOT_SUPPORTED_LANG,
}
