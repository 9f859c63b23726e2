/*
 * Callback for recognized gestures: swipes in four directions, with a finger count for downward
 * swipes, and double taps.
 */
package se.dw.rocketlauncher.Utilities;

public interface GestureCallback
{

	void onSwipeDown(int fingers);

	void onDoubleTap();

	void onSwipeUp();

	void onSwipeRight();

	void onSwipeLeft();
}
