package com.valnetix.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TutorTest {

    @Before
    public void giveMediaLength() {
        // a device's decoder knows the audio's length; Robolectric's player is told it
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    private static String text(Tutor tutor, int id) {
        return ((TextView) tutor.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsAWordWithItsChoices() {
        Tutor tutor = Robolectric.buildActivity(Tutor.class).setup().get();
        Word word = tutor.getCurrentWord();
        assertEquals(word.getBase(), text(tutor, R.id.target));
        assertEquals("0", text(tutor, R.id.count));
        int shown = 0;
        boolean right = false;
        for (int i = 0; i < 5; i++) {
            Button choice = (Button) tutor.findViewById(R.id.c0 + i);
            if (choice.getVisibility() == View.VISIBLE) {
                assertEquals(i, shown++);
                right |= Arrays.asList(word.getDefStr().split(";")).contains(choice.getText().toString());
            }
        }
        assertTrue(shown >= 2 && right);
    }
}
