package com.pelvino.tritonsdk;

/**
 * Base of the microphone object handed to the native engine by
 * MocaSDKInterface.SetInterfaceObjects. The engine calls these methods by name.
 */
abstract class MocaAudioRecorder
{
	protected abstract void Open(int i, int p, int nSampleRate, int bitRate, int bitsPerSample, int nChannel);
	protected abstract void StartRecordStream();
	protected abstract void StopRecorder();
}
