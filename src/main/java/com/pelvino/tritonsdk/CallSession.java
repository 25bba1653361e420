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
	private int reinviteRetries = 2;
	private int redirectRetries = 3;
	private List<String> candidates;

	public CallSession (String callId, String remoteAddress2, String capabilities)
	{
		this.callId = callId;
		this.remoteAddress = remoteAddress2;
		this.capabilities = capabilities;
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
		this.extraField = extraHeader;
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
			state = "";
		}

		boolean stateFound = true;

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
			
		case "refer":
			this.state = CallState.Request;
			requestSent = true;
			break;
			
		case "active":
			this.state = CallState.Active;
			break;
			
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
			setState(this.state);
		}
	}
	
	public boolean supportsVideo ()
	{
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
		return (networkType != null && (networkType.equals("2g") || networkType.equals("3g")));
	}
	
	public boolean canRetryReinvite ()
	{
		boolean result = false;
		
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
