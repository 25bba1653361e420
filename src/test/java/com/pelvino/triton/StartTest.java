package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import com.mursal.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity reaches its first page, and the SDK's start stops at the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheRegistrationPageStoppedAtTheLicenceGate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(ChatData.Screen.Registration, MainActivity.currentScreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regfBtnRegister).getVisibility());
        assertEquals("SDK unlock failed",
                ((TextView) activity.findViewById(R.id.regfTvStatus)).getText().toString());
    }
}
