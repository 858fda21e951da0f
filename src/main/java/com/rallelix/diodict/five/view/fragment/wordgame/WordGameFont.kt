/*
 * Supplies system typefaces for word-game text, each loaded from a fixed system font path, falling
 * back to the Roboto regular file when loading the preferred file throws.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.graphics.Typeface

class WordGameFont {
    companion object {
        val fontBlackTypeface: Typeface?
            get() = try {
                Typeface.createFromFile("/system/fonts/Roboto-Black.ttf")
            } catch (e: Exception) {
                e.printStackTrace()
                Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf")
            }

        val fontMediumTypeface: Typeface?
            get() = try {
                Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf")
            } catch (e: Exception) {
                e.printStackTrace()
                Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf")
            }

        val fontTypeface: Typeface?
            get() = try {
                // Reads a CJK font collection file rather than a Roboto weight like the two
                // getters above.
                Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc")
            } catch (e: Exception) {
                e.printStackTrace()
                Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf")
            }
    }
}
