package com.pelvino.tritonsdk;

/**
 * Base of the speaker object handed to the native engine by MocaSDKInterface.SetInterfaceObjects.
 * The engine calls these methods by name.
 */
abstract class MocaAudioPlayer
{
	protected abstract void Open(int audioFormat, int channelCount, int sampleRate, int encoding, int periodsPerFrame, int framesPerBuffer);
	protected abstract void StartPlayStream();
	protected abstract void StopPlayer();
}
