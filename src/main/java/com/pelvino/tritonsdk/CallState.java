/*
 * Call lifecycle stages onto which CallSession maps engine status strings.
 */
package com.pelvino.tritonsdk;

public enum CallState
{
	None,
	PreInit,
	Init,
	Request,
	Connecting,
	PreActive,
	Active,
	Timeout,
	Rejected,
	End,
	Terminated,
	Failed,
}
