/*
 * Carries one media-quality event for a call and works out once whether it concerns audio or
 * video.
 */
package com.pelvino.tritonsdk;

/* Media quality listener event information
 * "audio" or "video"
 */
public class MOCA_MEDIA_QUALITY_INFO {
	private String what = "", callId = "", event = "";
	private int data = -1;
	private boolean audio = false, video = false;

	public MOCA_MEDIA_QUALITY_INFO(String what,	String callId, String event, int data) {
		this.what = what;
		this.callId = callId;
		this.event = event;
		this.data = data;
		
		// Compared without regard to case, so "Audio" sets audio. Any other value leaves both
		// flags false. what must not be null, or equalsIgnoreCase throws.
		audio = this.what.equalsIgnoreCase("audio");
		video = this.what.equalsIgnoreCase("video");
	}

	public String getCallId() {
		return callId;
	}

	public int getData() {
		return data;
	}

	public String getEvent() {
		return event;
	}

	public String getWhat() {
		return what;
	}

	public boolean isAudio() {
		return audio;
	}

	public boolean isVideo() {
		return video;
	}

	@Override
	public String toString() {
		String value = "";
		
		return value;
	}
}
