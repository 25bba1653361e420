package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call audio routing: a tone keeps the normal mode, and the speaker goes back to its start state. */
@RunWith(RobolectricTestRunner.class)
public class AudioRouterTest {

    @Test
    public void aToneKeepsNormalModeAndTheSpeakerIsPutBack() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setSpeakerphoneOn(false);
        AudioRouter router = new AudioRouter(RuntimeEnvironment.getApplication());

        // a tone while another call is active routes away from the speaker in normal mode
        router.routeToneAudio(false, false, false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        router.setSpeakerOn(true);
        router.setSpeakerOn(false);
        assertFalse(audio.isSpeakerphoneOn());
    }
}
