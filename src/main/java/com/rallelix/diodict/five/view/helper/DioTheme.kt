/*
 * Maps a stored index to a theme; any value other than BLACK's ordinal, 1, yields WHITE.
 */
package com.rallelix.diodict.five.view.helper

enum class DioTheme { WHITE, BLACK;
    companion object {
        fun set(index : Int) : DioTheme{
            return if (index == BLACK.ordinal) BLACK else WHITE
        }
    }
}
