package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.mursal.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: MainActivity reaches its first page, the registration page, and the SDK's start stops
 * at the licence gate. (One test: the app keeps its state in statics, as one process does.)
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheRegistrationPageStoppedAtTheLicenceGate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(ChatData.Screen.Registration, MainActivity.currentScreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regfBtnRegister).getVisibility());
        assertEquals("SDK unlock failed",
                ((TextView) activity.findViewById(R.id.regfTvStatus)).getText().toString());

        // Register checks the input, then asks the SDK.
        assertEquals("Username is required", register(activity, "", ""));
        assertEquals("Username is invalid", register(activity, "alice", "secret1"));
        assertEquals("Password is required", register(activity, "alice@xobo.test", " "));
        assertEquals("Required valid password", register(activity, "alice@xobo.test", "12345"));
        // Valid input goes to the SDK, which stopped at the licence gate and refuses it.
        assertEquals("Try again later", register(activity, "alice@xobo.test", "alice-pass"));

        // A lost connection is told to the user.
        activity.onConnectionChanged("Network disconnected", false);
        assertEquals("Network disconnected", ShadowToast.getTextOfLatestToast());
    }

    private static String register(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.regfEtUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.regfEtPassword)).setText(password);
        activity.findViewById(R.id.regfBtnRegister).performClick();
        return ((TextView) activity.findViewById(R.id.regfTvStatus)).getText().toString();
    }
}
