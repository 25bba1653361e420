package com.pelvino.tritonsdk;

import com.pelvino.xobo.ShadowMocaSDKInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Test-only: the engine stand-in with the licence check answered, so a test starts behind the gate. */
@DoNotInstrument
@Implements(className = "com.pelvino.tritonsdk.MocaSDKInterface", isInAndroidSdk = false)
public class UnlockedXobo extends ShadowMocaSDKInterface {
    @Implementation
    @Override
    protected boolean UnlockSDK(String key) {
        return true;
    }
}
