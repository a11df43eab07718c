/*
 * Drives the Tutor activity under Robolectric. Each test starts it and answers through the choice
 * buttons or the menu, then checks the views, the deck saved in its files directory, the about
 * dialog, audio playback or the static range-merging helper. Word keeps its word list in statics,
 * so a setup step empties it before each test and again before any second start. The helpers read
 * state back: choice compares button text with the current word's definitions, deck parses the
 * saved file, and vocabularyWords returns the raw vocabulary's first column, in the order the
 * deck's id column indexes.
 */
package com.valnetix.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TutorTest {

    /**
     * Shadow of the latest MediaPlayer the activity created, set by the create listener below; the
     * audio test reads and moves the player's state through it.
     */
    private ShadowMediaPlayer player;

    /**
     * Runs before each test; the 8000 ms length set here is why a position of 7000 later falls
     * inside the audio.
     */
    @Before
    public void newProcess() {
        // a device's decoder knows the audio's length; Robolectric's player is told it
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Each newly created player replaces the previous one in the field.
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> player = shadow);
        // each start below stands for a new process, with Word's statics fresh
        Word.initStatics();
    }

    private static Tutor start() {
        // setup runs create, start and resume, so the first word and its choices are on screen
        // when this returns.
        return Robolectric.buildActivity(Tutor.class).setup().get();
    }

    private static String text(Tutor tutor, int id) {
        return ((TextView) tutor.findViewById(id)).getText().toString();
    }

    /** The visible choice that is (or, with right false, is not) a definition of the word. */
    private static Button choice(Tutor tutor, boolean right) {
        // Splits on ';' as Word does, and scans the ids from c0 upward, assuming the choice
        // buttons' ids are consecutive. Returns the first visible match, or null, for example when
        // a wrong choice is asked for but only the right one is shown.
        List<String> defs = Arrays.asList(tutor.getCurrentWord().getDefStr().split(";"));
        for (int i = 0; i < Word.MAX_CHOICES; i++) {
            Button b = (Button) tutor.findViewById(R.id.c0 + i);
            if (b.getVisibility() == View.VISIBLE && defs.contains(b.getText().toString()) == right)
                return b;
        }
        return null;
    }

    private static List<String[]> deck(Tutor tutor) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        // Each line of the saved working_deck file becomes its comma-separated fields; row 0 is
        // the header.
        for (String line : Files.readAllLines(new File(tutor.getFilesDir(), "working_deck").toPath()))
            rows.add(line.split(","));
        return rows;
    }

    private static List<String> vocabularyWords(Tutor tutor) throws Exception {
        List<String> words = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                tutor.getResources().openRawResource(R.raw.vocabulary), "UTF-8"));
        // Skips the header row, so each word's index in the returned list matches the id stored in
        // the deck's fifth column.
        reader.readLine();
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            words.add(line.split(",")[0]);
        return words;
    }

    @Test
    public void startShowsAWordWithItsChoices() {
        Tutor tutor = start();
        Word word = tutor.getCurrentWord();
        assertEquals(word.getBase(), text(tutor, R.id.target));
        assertEquals("0", text(tutor, R.id.count));
        int shown = 0;
        // assertEquals(i, shown++) requires the visible buttons to form a run starting at c0: with
        // c0 and c1 visible and c2 hidden, a visible c3 fails, since shown is 2 there.
        for (int i = 0; i < Word.MAX_CHOICES; i++)
            if (tutor.findViewById(R.id.c0 + i).getVisibility() == View.VISIBLE)
                assertEquals(i, shown++);
        assertTrue(shown >= 2);
        assertNotNull(choice(tutor, true));
    }

    @Test
    public void answersMoveOnAndSaveTheDeck() throws Exception {
        Tutor tutor = start();
        Word punished = tutor.getCurrentWord();
        Button wrong = choice(tutor, false);
        // A wrong answer is expected to disable only the clicked button and to keep the same word.
        wrong.performClick();
        assertFalse(wrong.isEnabled());
        assertSame(punished, tutor.getCurrentWord());
        assertEquals(punished.getBase(), text(tutor, R.id.target));

        choice(tutor, true).performClick();
        assertNotSame(punished, tutor.getCurrentWord());
        assertEquals(tutor.getCurrentWord().getBase(), text(tutor, R.id.target));
        assertEquals("1", text(tutor, R.id.count));
        assertEquals(punished.getBase() + " = ", text(tutor, R.id.last_word));

        // the saved deck: the header, then every vocabulary word under its id
        List<String[]> deck = deck(tutor);
        List<String> vocabulary = vocabularyWords(tutor);
        assertEquals("WORD,TYPE,IMPORTANCE,DEFINITION", String.join(",", deck.get(0)));
        assertEquals(vocabulary.size() + 1, deck.size());
        // Rows hold word, type, importance, definition and id. The >= test keeps the last of any
        // tied rows, and the punished word must end with the highest importance.
        String[] heaviest = deck.get(1);
        for (String[] row : deck.subList(1, deck.size())) {
            assertEquals(5, row.length);
            assertEquals(vocabulary.get(Integer.parseInt(row[4])), row[0]);
            if (Double.parseDouble(row[2]) >= Double.parseDouble(heaviest[2]))
                heaviest = row;
        }
        assertEquals(punished.getBase(), heaviest[0]);

        // answered right until words with one and with several definitions have been shown
        boolean single = false, several = false;
        // Words are drawn at random, so up to 200 right answers are given until both a
        // one-definition word and a several-definition word have been answered; the final
        // assertion fails if either never comes up.
        for (int round = 0; round < 200 && !(single && several); round++) {
            Word answered = tutor.getCurrentWord();
            choice(tutor, true).performClick();
            String shown = text(tutor, R.id.last_def);
            if (answered.getDefStr().contains(";")) {
                several = true;
                // Several definitions show one per line as '• ' followed by the definition, with
                // surrounding whitespace trimmed before comparing; 'big;large' should show as two
                // bulleted lines.
                List<String> lines = new ArrayList<String>();
                for (String line : shown.trim().split("\n"))
                    lines.add(line.trim());
                List<String> bulleted = new ArrayList<String>();
                for (String def : answered.getDefStr().split(";"))
                    bulleted.add("• " + def);
                assertEquals(bulleted, lines);
            } else {
                single = true;
                assertEquals("\t" + answered.getDefStr(), shown);
            }
        }
        assertTrue(single && several);
    }

    @Test
    public void nextStartReadsTheSavedDeck() throws Exception {
        Tutor first = start();
        choice(first, true).performClick();
        // give the saved deck's first word nearly all the weight
        List<String[]> deck = deck(first);
        // The second start must read this edited file: it should show the first row's word and
        // save that row with its 30.0 unchanged.
        String favourite = deck.get(1)[0];
        deck.get(1)[2] = "30.0";
        List<String> lines = new ArrayList<String>();
        for (String[] row : deck)
            lines.add(String.join(",", row));
        Files.write(new File(first.getFilesDir(), "working_deck").toPath(), lines);

        Word.initStatics();
        Tutor second = start();
        assertEquals(favourite, text(second, R.id.target));
        assertEquals("30.0", deck(second).get(1)[2]);
    }

    @Test
    public void resetCounterShowsZero() {
        Tutor tutor = start();
        choice(tutor, true).performClick();
        choice(tutor, true).performClick();
        assertEquals("2", text(tutor, R.id.count));
        shadowOf(tutor).clickMenuItem(R.id.reset_counter);
        assertEquals("0", text(tutor, R.id.count));
    }

    @Test
    public void startOverRebuildsTheDeckFromTheVocabulary() throws Exception {
        Tutor tutor = start();
        choice(tutor, false).performClick();
        choice(tutor, true).performClick();
        choice(tutor, true).performClick();
        // Start over is expected to zero the count and rebuild the deck: every row's importance,
        // the punished word's included, reads 0.0, and the ids still index the vocabulary.
        shadowOf(tutor).clickMenuItem(R.id.start_over);
        assertEquals("0", text(tutor, R.id.count));
        assertEquals(tutor.getCurrentWord().getBase(), text(tutor, R.id.target));
        List<String[]> deck = deck(tutor);
        List<String> vocabulary = vocabularyWords(tutor);
        assertEquals(vocabulary.size() + 1, deck.size());
        for (String[] row : deck.subList(1, deck.size())) {
            assertEquals("0.0", row[2]);
            assertEquals(vocabulary.get(Integer.parseInt(row[4])), row[0]);
        }
    }

    /** A subclass of Tutor, as one that adds its own copyright line. */
    public static class BrandedTutor extends Tutor {
        /**
         * The returned HTML fragment is expected to appear in the about dialog's message.
         */
        @Override
        protected String getExtraCopyright() {
            return "<br>Words by Example Press";
        }
    }

    @Test
    public void aboutShowsNameVersionHelpAndExtraCopyright() {
        Tutor tutor = Robolectric.buildActivity(BrandedTutor.class).setup().get();
        // item01 opens the about dialog; its message is a Spanned built from HTML, so its links
        // survive as URLSpans, and the first one must be the feedback mail link.
        shadowOf(tutor).clickMenuItem(R.id.item01);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        String shown = message.toString();
        assertTrue(shown, shown.startsWith("Tutor v1.0 "));
        assertTrue(shown.contains("Words to learn are displayed at the top."));
        assertTrue(shown.contains("Words by Example Press"));
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals("mailto:feedback@tutor.example", links[0].getURL());
    }

    private void waitForPlayer(ShadowMediaPlayer.State state) throws InterruptedException {
        // Polls the state up to 400 times, 5 ms apart (about 2 seconds), then asserts it, so a
        // state that never arrives fails the test rather than hanging it.
        for (int i = 0; i < 400 && player.getState() != state; i++)
            Thread.sleep(5);
        assertEquals(state, player.getState());
    }

    @Test
    public void wordCanBeHiddenAndSpoken() throws Exception {
        // a data source is named by its offset in the package, where a device's decoder starts
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> "at " + offset);
        Tutor tutor = start();
        AssetFileDescriptor wav = tutor.getResources().openRawResourceFd(R.raw.pronounciations);
        // The player's source must be the pronunciations resource at its offset and length within
        // the package.
        assertEquals(DataSource.toDataSource(wav.getFileDescriptor(), wav.getStartOffset(), wav.getLength()),
                player.getDataSource());
        wav.close();
        Button hideShow = (Button) tutor.findViewById(R.id.hideshow);
        View target = tutor.findViewById(R.id.target);
        assertEquals(View.VISIBLE, hideShow.getVisibility());
        // Hide/show toggles the target between GONE and VISIBLE and swaps the button's own label.
        hideShow.performClick();
        assertEquals(View.GONE, target.getVisibility());
        assertEquals("Show Word", hideShow.getText().toString());
        hideShow.performClick();
        assertEquals(View.VISIBLE, target.getVisibility());
        assertEquals("Hide", hideShow.getText().toString());

        BufferedReader ranges = new BufferedReader(new InputStreamReader(
                tutor.getResources().openRawResource(R.raw.ranges), "UTF-8"));
        String[] span = null;
        // Reads id+1 lines, so span is line number id counted from 0; each line holds start
        // seconds, end seconds and the word, separated by tabs.
        for (int i = 0; i <= tutor.getCurrentWord().id; i++)
            span = ranges.readLine().split("\t");
        assertEquals(tutor.getCurrentWord().getBase(), span[2]);
        // Converts seconds to milliseconds, e.g. 1.25 becomes 1250, the position playback must
        // seek to.
        int start = Math.round(Float.parseFloat(span[0]) * 1000);
        // Both the speak button and the word itself must play: from a position of 7000, the click
        // must seek to the word's start, reach STARTED and then stop in PAUSED.
        for (View tapped : new View[] {tutor.findViewById(R.id.speak), target}) {
            player.setCurrentPosition(7000);
            tapped.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            waitForPlayer(ShadowMediaPlayer.State.STARTED);
            assertEquals(start, player.getCurrentPositionRaw());
            waitForPlayer(ShadowMediaPlayer.State.PAUSED);
        }

        // In silent mode a speak click must leave the position at 7000 and the player paused.
        tutor.setSilentMode(true);
        player.setCurrentPosition(7000);
        tutor.findViewById(R.id.speak).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7000, player.getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }

    @Test
    public void mergeNamesIntoRangeDataPutsEachWordInTheThirdColumn() throws Exception {
        File dir = Files.createTempDirectory("ranges").toFile();
        File vocab = new File(dir, "vocabulary.csv"), ranges = new File(dir, "ranges.txt"), out = new File(dir, "out.txt");
        Files.write(vocab.toPath(), Arrays.asList("WORD,TYPE,IMPORTANCE,DEFINITION",
                "perro,noun,0.0,dog", "casa,noun,0.0,house;home"));
        Files.write(ranges.toPath(), Arrays.asList("0.0\t0.3\tone", "0.5\t0.9\ttwo\tloud"));
        // The third field of each range line is replaced by the next vocabulary word, with the
        // header skipped. Later fields are kept, and every field ends with a tab:
        // '0.5\t0.9\ttwo\tloud' becomes '0.5\t0.9\tcasa\tloud\t'.
        Tutor.mergeNamesIntoRangeData(vocab.getPath(), ranges.getPath(), out.getPath());
        assertEquals(Arrays.asList("0.0\t0.3\tperro\t", "0.5\t0.9\tcasa\tloud\t"),
                Files.readAllLines(out.toPath()));
    }
}
