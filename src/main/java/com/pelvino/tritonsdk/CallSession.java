/*
 * Tracks one call's identity, addresses, media capabilities, lifecycle state and retry allowance.
 * Engine status strings enter through setStateFromString (or its alias setStatus), which maps them
 * onto CallState and then calls setState, so timestamps are recorded whichever path sets the
 * state. Most queries, such as canTerminate, isActive and the transfer checks, read that state,
 * the capabilities string or the attached contactRecord. The two retry counters are spent only by
 * canRetryReinvite and canRetryRedirect, and only before the call is established on a 2g or 3g
 * network.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CallSession
{
	private String callId;
	private String remoteAddress;
	private String localAddress;
	private String extraField;
	private String holdState;
	private boolean established;
	private boolean requestSent;
	private String transferTarget;
	private CallState state = CallState.None;
	/**
	 * These stay at -1 until setState first reaches Init or Request (initTime) or Active
	 * (activeTime), so -1 means the stage was never entered.
	 */
	private long initTime = -1;
	private long activeTime = -1;
	public long timestamp = -1;
	private String stateName;
	protected MocaCommon.ContactRecord contactRecord;
	public boolean enabled = true;	
	public String reason;
	public String displayName;
	public boolean recording;
	public String referType;
	private String referTo;
	private String capabilities;
	public boolean outgoing;
	public String extraHeader;
	public boolean forwarded;
	public float volume = 0.0f;
	public boolean remoteMuted;
	public boolean ringing = false;
	public String networkType;
	/**
	 * Each true answer from canRetryReinvite or canRetryRedirect uses one of these. For example,
	 * on 3g before establishment, canRetryReinvite returns true, true, then false.
	 */
	private int reinviteRetries = 2;
	private int redirectRetries = 3;
	/**
	 * Created on the first addCandidates call. It keeps insertion order and drops duplicates.
	 */
	private List<String> candidates;
	// what the engine's call reports add: a PSTN call and its private ip, a call announced by
	// push and the announcing device, the user a call is handed off to
	public boolean isPstn;
	public String privateIp;
	public boolean isPush;
	public String deviceId;
	public String handoffUser;
	// an incoming conference is trying to join / waiting for its participants
	public boolean trying;
	public boolean waiting;
	private final boolean conference;
	private String mediaStatus;
	private String muteState;
	private String pauseState;
	private String videoStatus;
	private String moderator;
	private boolean timeoutReported;

	/**
	 * A session made without a remote address (createWithCandidates, or a conference the server
	 * announces) is a conference.
	 */
	public CallSession (String callId, String remoteAddress2, String capabilities)
	{
		this.callId = callId;
		this.remoteAddress = remoteAddress2;
		this.capabilities = capabilities;
		// Fixed at construction: a later setRemoteAddress does not turn a conference into a
		// one-to-one call, or the reverse.
		this.conference = (remoteAddress2 == null);
	}

	public boolean isConference()
	{
		return conference;
	}

	public String getId() { return getCallId(); }
	public String getRemoteUser() { return getRemoteAddress(); }
	public boolean isVideo() { return supportsVideo(); }
	public boolean isOutgoing() { return outgoing; }
	public void setStatus(String state) { setStateFromString(state); }
	public void setMediaType(String mediaType) { setCapabilities(mediaType); }

	/** Last add/drop video status of a conference ("addvideo", "dropvideo"). */
	public void setMediaStatus(String mediaStatus)
	{
		this.mediaStatus = mediaStatus;
	}

	public String getMediaStatus()
	{
		return mediaStatus;
	}

	/** This user's own mute, pause and video statuses as the engine reports them. */
	public void setMute(String muteState)
	{
		this.muteState = muteState;
	}

	public void setPause(String pauseState)
	{
		this.pauseState = pauseState;
	}

	public void setVideoStatus(String videoStatus)
	{
		this.videoStatus = videoStatus;
	}

	/** Local video is on unless this user has paused it. */
	public boolean isLocalVideo()
	{
		return !"pause".equals(pauseState);
	}

	public void setModerator(String moderator)
	{
		this.moderator = moderator;
	}

	/** True once the timeout has been asked about before, so it is reported only once. */
	public boolean isTimeoutReported()
	{
		// Reads the flag before setting it, so the first call returns false and every later call
		// returns true.
		boolean reported = timeoutReported;
		timeoutReported = true;
		return reported;
	}
	
	@Override
	public String toString()
	{
		return "";
	}
	
	public String getCallId ()
	{
		return callId;
	}
	
	public void setState(CallState state)
	{
		// The state is stored before the switch. Re-entering Init, Request or Active overwrites
		// the earlier timestamp, and nothing here clears requestSent once set.
		this.state = state;
		
		switch (state)
		{
		case None:
			break;
			
		case PreInit:
			break;
			
		case Init:
			initTime = System.currentTimeMillis();
			break;
			
		case Active:
			activeTime = System.currentTimeMillis();
			break;
			
		case PreActive:
			break;
			
		case Rejected:
			break;
			
		case Timeout:
			break;
			
		case Connecting:
			break;
			
		case Request:
			requestSent = true;
			initTime = System.currentTimeMillis();
			break;

		case End:
			break;
			
		case Terminated:
			break;
			
		case Failed:
			break;
			
		default:
			break;
		}
	}
	
	public void setCallId(String callId)
	{
		this.callId = callId;
	}
	
	protected void addCandidates (List<String> candidates)
	{
		if (this.candidates == null)
		{
			this.candidates = new ArrayList<String>();
		}
		
		for (String ip: candidates)
		{
			if (this.candidates.contains(ip) == false)
			{
				this.candidates.add(ip);
			}
		}
	}
	
	public void setEstablished (boolean established)
	{
		this.established = established;
	}
	
	public String getRemoteAddress ()
	{
		return remoteAddress;
	}
	
	public void setCapabilities(String capabilities)
	{
		this.capabilities = capabilities;
	}
	
	public void setExtraHeader(String extraHeader)
	{
		this.extraHeader = extraHeader;
	}

	public boolean isEstablished()
	{
		return established;
	}
	
	public void setHoldState(String holdState)
	{
		this.holdState = holdState;
	}
	
	public boolean isRequestSent ()
	{
		return requestSent;
	}
	
	public void setReferTo(String referTo)
	{
		this.referTo = referTo;
	}
	
	/**
	 * Only Rejected, None, End and Active allow termination. The default branch also answers false
	 * for any constant not listed.
	 */
	public boolean canTerminate ()
	{
		switch (state)
		{
		case Rejected:
		case None:
		case End:
		case Active:
			return true;

		case Connecting:
		case Init:
		case PreInit:
		case PreActive:
		case Request:
		case Terminated:
		case Timeout:
		case Failed:
			return false;

		default:
			return false;
		}
	}
	
	public long getActiveTime ()
	{
		return activeTime;
	}

	public void setTransferTarget(String transferTarget)
	{
		this.transferTarget = transferTarget;
	}
	
	public void setStateFromString(String state)
	{
		if (state == null)
		{
			// A null state becomes empty and falls to the default branch. The state stays
			// unchanged, but stateName is still overwritten with "".
			state = "";
		}

		boolean stateFound = true;

		// Matching is case-insensitive, so "ACTIVE" and "active" both yield CallState.Active.
		stateName = state.toLowerCase();
		
		switch (stateName)
		{
		case "init":
			this.state = CallState.Init;
			break;
			
		case "request":
			this.state = CallState.Request;
			requestSent = true;
			break;
		
		case "preactive":
			this.state = CallState.PreActive;
			break;
			
		// A refer is tracked exactly like an outgoing request: same state and requestSent flag.
		case "refer":
			this.state = CallState.Request;
			requestSent = true;
			break;
			
		case "active":
			this.state = CallState.Active;
			break;
			
		// Several engine words share one state: noanswer counts as Timeout, busy as Rejected, and
		// accept as Connecting.
		case "timeout":
		case "noanswer":
			this.state = CallState.Timeout;
			break;
			
		case "reject":
		case "busy":
			this.state = CallState.Rejected;
			break;
		
		case "end":
			this.state = CallState.End;
			break;
			
		case "terminated":
			this.state = CallState.Terminated;
			break;
			
		case "accept":
			this.state = CallState.Connecting;
			break;
			
		case "preinit":
			this.state = CallState.PreInit;
			break;
			
		case "failed":
			this.state = CallState.Failed;
			break;

		default:
			stateFound = false;
			break;
		}

		if (stateFound)
		{
			// Routed through setState so the Init, Request and Active timestamps are recorded. An
			// unknown string skips this, leaving state and timestamps as they were.
			setState(this.state);
		}
	}
	
	public boolean supportsVideo ()
	{
		// This is a substring test, so any capabilities string containing "video", such as
		// "audio,video", counts.
		return capabilities.contains("video");
	}
	
	public void setRemoteAddress (String remoteFullAddress)
	{
		remoteAddress = remoteFullAddress;
	}

	public boolean supportsSrtp ()
	{
		return capabilities.contains("ss");
	}
	
	public CallState getState ()
	{
		return state;
	}
	
	public void setRemoteAddress2 (String fullAddress)
	{
		this.remoteAddress = fullAddress;
	}
	
	public void setLocalAddress(String localAddress)
	{
		this.localAddress = localAddress;
	}
	
	public boolean isConnecting ()
	{
		return (state == CallState.Connecting);
	}
	
	public boolean isActive ()
	{
		return state == CallState.Active;
	}
	
	public boolean isTransferType(String referType)
	{
		// The referType parameter shadows the public field, so the argument is compared, not the
		// field. A missing record or token gives false.
		if (referType == null || contactRecord == null || contactRecord.token == null)
		{
			return false;
		}
		else
		{
			return contactRecord.token.equals(referType);
		}
	}
	
	public boolean isOnHold ()
	{
		// isEmpty covers both null and "". Only the exact, case-sensitive "hold" counts as held.
		if (TextUtils.isEmpty(holdState))
		{
			return false;
		}
		else
		{
			return holdState.equals("hold");
		}
	}
	
	public String getTransferTarget()
	{
		return transferTarget;
	}
	
	public String getTransferKind()
	{
		String result = "";
		
		// Order of precedence: no record gives "normal", an enabled record "switchdevice", a
		// "forward" token "forward", and anything else "transfer".
		if (contactRecord != null)
		{
			if (contactRecord.enabled)
			{
				result = "switchdevice";
			}
			else
			{
				if (contactRecord.token != null && contactRecord.token.equals("forward"))
				{
					result = "forward";
				}
				else
				{
					result = "transfer";
				}
			}
		}
		else
		{
			result = "normal";
		}
		
		return result;
	}
	
	public boolean hasAnyAddress ()
	{
		boolean result = false;
		// The remote address is tried first. The local address is only consulted when the remote
		// one is not the user's own id.
		if (MocaImpl.isOwnId(remoteAddress) == true)
		{
			result = true;
		}
		else if (MocaImpl.isOwnId(localAddress) == true)
		{
			result = true;
		}

		return result;
	}
	
	public boolean isSelfTransfer ()
	{
		boolean result = false;
		
		if (contactRecord != null)
		{
			// An enabled record counts as a self transfer regardless of its id and uri. Otherwise
			// both must be non-null and equal.
			if (contactRecord.enabled)
			{
				result = true;
			}
			else if (contactRecord.id != null && contactRecord.uri != null)
			{
				result = contactRecord.id.equals(contactRecord.uri);
			}
		}
		
		return result;
	}
	
	public boolean isSlowNetwork ()
	{
		// Only the exact lowercase values "2g" and "3g" count as slow. A null type is treated as
		// fast.
		return (networkType != null && (networkType.equals("2g") || networkType.equals("3g")));
	}
	
	public boolean canRetryReinvite ()
	{
		boolean result = false;
		
		// Once the call is established, no retries are given. The counter is decremented only when
		// true is returned, so it stops at zero.
		if (established == false)
		{
			if (isSlowNetwork () == true && reinviteRetries != 0)
			{
				result = true;
				--reinviteRetries;
			}
		}
		
		return result;
	}
	
	public boolean canRetryRedirect ()
	{
		boolean result = false;
		
		if (established == false)
		{
			if (isSlowNetwork () == true && redirectRetries != 0)
			{
				result = true;
				--redirectRetries;
			}
		}
		
		return result;
	}
}
