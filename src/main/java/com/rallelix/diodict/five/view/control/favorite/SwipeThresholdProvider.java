/*
 * Lets a caller supply a swipe threshold as a float through a single method.
 */
package com.rallelix.diodict.five.view.control.favorite;

interface SwipeThresholdProvider {

    float getThreshold();
}
