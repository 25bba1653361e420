package com.pelvino.tritonsdk;

/**
 * Base of the object handed to the native engine by MocaSDKInterface.Init. The engine reports
 * every server response, notification and engine event through Callback, one XML document each.
 * The native side calls it by name, so its name and parameters must not change.
 */
abstract class MocaJavaCB
{
	protected abstract void Callback(String message);
}
