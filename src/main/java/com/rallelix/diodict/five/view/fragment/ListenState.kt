/*
 * Enumerates four listening states, one of which marks a user action.
 */
package com.rallelix.diodict.five.view.fragment

enum class ListenState{
    PLAYING,
    PAUSE,
    STOP,
    USER_ACTION
}
