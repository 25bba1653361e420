package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's own start, as the app makes it, stops at the licence gate; a second start is refused. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void initializeStopsAtTheLicenceGate() {
        Moca moca = Moca.create(RuntimeEnvironment.getApplication(), "Triton", "");
        OnMocaListener listener = (OnMocaListener) Proxy.newProxyInstance(
                OnMocaListener.class.getClassLoader(), new Class<?>[] {OnMocaListener.class},
                (proxy, method, args) -> null);
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED, moca.initialize(listener));

        // Called again while a session is active, it is refused and leaves that session as it is.
        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        MocaImpl.session.sipAddress = "1001";
        try {
            assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE, moca.initialize(listener));
            assertEquals("1001", MocaImpl.session.sipAddress);
        } finally {
            MocaImpl.state = MOCA_STATE.MOCA_STATE_IDLING;
        }
    }
}
