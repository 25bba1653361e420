package com.pelvino.tritonsdk;

public class SessionFlags {

    protected boolean initialized = false;
    protected boolean active = false;
    protected boolean paused = false;
    protected boolean ready = false;


    public boolean recording = false;
    public boolean autoRetry = true;
    public boolean forceRelay = false;
    public String transportName = "None";

    // server and network state, set by the engine's reports (MocaImplCB)
    public boolean serverReachable = false;
    public boolean connected = false;
    public boolean networkDown = false;
    public boolean networkIssue = false;
    public boolean licenseExpired = false;
    public boolean certFailed = false;
    public boolean activated = false;
    public boolean networkPreference = false;
    // own presence is hidden or turned off: the session is not available
    public boolean presenceHidden = false;
    public boolean presenceDisabled = false;
    // a deleted message is announced to the peer only when both are on
    public boolean notifyEnabled = true;
    public boolean sendNotifications = true;

    protected void reset() {
        initialized = false;
        active = false;
        paused = false;
        ready = false;
        recording = false;
        autoRetry = true;
        forceRelay = false;
        transportName = "None";
        serverReachable = false;
        connected = false;
        networkDown = false;
        networkIssue = false;
        licenseExpired = false;
        certFailed = false;
        activated = false;
        presenceHidden = false;
        presenceDisabled = false;
        notifyEnabled = true;
        sendNotifications = true;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }
}
