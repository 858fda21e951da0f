/*
 * Engine status codes, where NONE means no error occurred.
 */
package com.rallelix.diodict.engine

enum class EngineError {
    NOT_INIT,
    LIB_SO_LOAD_FAIL,
    ENGINE_INIT_FAIL,
    NONE
}
