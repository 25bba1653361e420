package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's own start, as the app makes it, stops at the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void initializeStopsAtTheLicenceGate() {
        Moca moca = Moca.create(RuntimeEnvironment.getApplication(), "Triton", "");
        OnMocaListener listener = (OnMocaListener) Proxy.newProxyInstance(
                OnMocaListener.class.getClassLoader(), new Class<?>[] {OnMocaListener.class},
                (proxy, method, args) -> null);
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED, moca.initialize(listener));
    }
}
