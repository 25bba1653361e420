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

    protected void reset() {
        initialized = false;
        active = false;
        paused = false;
        ready = false;
        recording = false;
        autoRetry = true;
        forceRelay = false;
        transportName = "None";
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }
}
