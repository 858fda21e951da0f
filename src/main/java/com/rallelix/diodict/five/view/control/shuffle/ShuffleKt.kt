/*
 * File-level flags read by Shuffle for wrapping positions and stack direction.
 */
package com.rallelix.diodict.five.view.control.shuffle

internal var infinite = true

internal var stackFromTop = true
