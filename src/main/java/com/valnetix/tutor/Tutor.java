/*
 * Runs a flash-card vocabulary quiz: words are loaded from a CSV working deck into a weighted
 * probability tree, one is drawn at random and shown with answer buttons, and each answer rewards
 * or punishes that word's weight before the deck is written back. The working deck is copied once
 * from a raw resource, with a numeric id appended to each line, and is later rewritten with each
 * word's current weight stored as its natural logarithm. When a ranges resource parses, each word
 * id indexes a start and length in milliseconds within one pronunciation recording, and the media
 * player seeks to that start and plays the span. The current flash, the random draw and the
 * wrong-guess flag are shared between drawing a flash and the answer handlers, so a flash must be
 * drawn before answers are handled. A static helper rewrites a tab-separated range file, putting
 * each vocabulary word into its third column.
 */
package com.valnetix.tutor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnetix.util.android.DialogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Random;

public class Tutor extends Activity {

    /**
     * Prefix put before each item when a definition is shown as a list by listToSpanned.
     */
    public final static String BULLET = "	• ";
    /**
     * Column layout of the working deck; saveWorkingDeck writes these four columns plus a fifth id
     * column that has no header name.
     */
    private static final String HEADER = "WORD,TYPE,IMPORTANCE,DEFINITION";
    /**
     * The hide/show button is toggled by comparing its current text with this value, so the two
     * labels must stay distinct.
     */
    private static final String HIDE_TEXT = "Hide";
    private static final String SHOW_TEXT = "Show Word";

    /**
     * Leaves are Words weighted by importance; a uniform random value in [0,1) picks a leaf via
     * findLeafAt, so heavier words come up more often.
     */
    private ProbabilityTree<Word> vocabulary = new ProbabilityTree<Word>();
    /**
     * Button i must have view id R.id.c0 + i, because clicks are mapped back to an index by
     * subtracting the first button's id.
     */
    private final Button choices[] = new Button[Word.MAX_CHOICES]; // main user interface
                                                    // widgets
    private Word.Flash curFlash = null;
    /**
     * Set by the first wrong click on a flash; it turns the eventual correct answer into a punish
     * instead of a reward and stops more trouble decoys being recorded for that flash.
     */
    private boolean initial_guess_wrong = false;
    /**
     * Starts at -1 because doFlash pre-increments it, so the first word shown displays a count of
     * 0.
     */
    private int flash_count = -1;
    /**
     * The random key that selected the current word; the same key is passed back to
     * adjustTreeWeights so the weight change lands on that word's leaf.
     */
    private double curVal;
    /**
     * Seeded with 0, so the order of draws is the same on every launch for the same weights.
     */
    private Random rand = new Random(0);
    private MediaPlayer MP = new MediaPlayer();
    /**
     * One row per word id holding {start ms, length ms} in the recording; stays null when the
     * ranges resource cannot be read, which disables every sound feature.
     */
    private int[][] soundRanges = null;
    /**
     * Index into soundRanges, copied from the current word's id on each flash so the seek listener
     * can look up the span length.
     */
    private int curWordID = 0;
    private boolean silentMode = false;

    /**
     * Requires a flash to have been drawn; curFlash is null until doFlash succeeds.
     */
    protected Word getCurrentWord() {
        return curFlash.word;
    }

    /**
     * Each string is followed by the platform line separator, so an empty array gives an empty
     * string.
     */
    private static String stringArray2MultilineString(String strings[]) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        for (String s : strings)
            writer.println(s);
        return stringWriter.toString();
    }

    /**
     * Semicolons separate meanings; for example "cat;feline" becomes html with two bulleted lines,
     * the first bullet added in front and one after each line break.
     */
    private static Spanned listToSpanned(String list) {
        list = "<html>" + BULLET + list.replaceAll(";", "<br>" + BULLET)
                + "</html>";
        return Html.fromHtml(list);
    }

    // show the previous answer and quiz the user on the next word
    protected void doFlash() {
        TextView last_word = (TextView) findViewById(R.id.last_word);
        // On the very first flash there is no previous word, so both the word and definition
        // labels are left blank.
        last_word.setText(curFlash == null ? "" : curFlash.word.getBase()
                + " = ");

        TextView last_def = (TextView) findViewById(R.id.last_def);
        last_def.setText("\t" + (curFlash == null ? "" : curFlash.word.getDefStr()));

        String defstr = (curFlash == null ? "" : curFlash.word.getDefStr());
        // A definition with several meanings is shown as a bulleted list; a single meaning is
        // indented with a tab.
        if (defstr.contains(";")) {
            last_def.setText(listToSpanned(defstr));
        } else {
            last_def.setText('\t' + defstr);
        }

        TextView count = (TextView) findViewById(R.id.count);
        // Pre-increment means the shown count equals the number of flashes drawn before this one.
        count.setText("" + ++flash_count);

        initial_guess_wrong = false;

        // Every button is hidden and re-enabled first, since the new flash may use fewer buttons
        // than the last one and the last flash may have disabled wrong choices.
        for (Button b : choices) {
            b.setVisibility(View.INVISIBLE);
            b.setEnabled(true);
        } // for
        Word.Flash lastFlash = curFlash;
        // Up to 1000 random draws are tried; a draw is skipped when the word cannot build a flash
        // (too few decoys) or is the same word as the previous flash, so the same word never
        // appears twice in a row.
        for (int i = 0; i < 1000; i++) { // until a flash is found
            curVal = rand.nextDouble();
            Word to_flash = vocabulary.findLeafAt(curVal);
            if (to_flash != null) {
              curFlash = to_flash.flash();
              if (curFlash == null) {
                System.out.println("Insufficient decoys to flash "+to_flash.getBase());
              } else if (lastFlash==null || lastFlash.word != to_flash) {
                TextView target = (TextView) findViewById(R.id.target);
                target.setText(to_flash.getBase());
                // Only as many buttons as the flash has decoys become visible; decoys must not
                // outnumber the buttons.
                for (int d=0; d<curFlash.decoys.length; d++) {
                  choices[d].setText(curFlash.decoys[d]);
                  choices[d].setVisibility(View.VISIBLE);
                }
                break;
              }
            }
        } // for 1000 possible flashes
        
        // The word's id is the row used in soundRanges, so ids and recording rows must follow the
        // same line order as the raw vocabulary.
        curWordID = getCurrentWord().id;
        playCurrentWord();
    } // doFlash()
    
    protected void setSilentMode(boolean mode) {
        silentMode = mode;
    }
    
    protected boolean isSilentMode() {
        return silentMode;
    }
    
    /**
     * Seeking to the word's start is all this does; the seek-complete listener set in onCreate
     * starts playback for the span length. Nothing happens while a span is still playing, in
     * silent mode, or when no ranges were loaded, and seek errors are swallowed.
     */
    protected void playCurrentWord() {
        if (soundRanges != null) {
            if (!MP.isPlaying() && !silentMode) {
                try {
                    MP.seekTo(soundRanges[curWordID][0]);
                } catch (Throwable t) { } // ignore
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Three separate menu resources are inflated into the same menu, so all their items appear
        // together.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about, menu);
        inflater.inflate(R.menu.resetcounter, menu);
        inflater.inflate(R.menu.resetall, menu);
        return true;
    }

    /**
     * Override this to add a string to the end of the about message. This is
     * expected to start with "<br>".
     */
    protected String getExtraCopyright() {
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About dialog: the app name is followed by the installed version name, or by nothing if
        // the package lookup fails.
        if (item.getItemId() == R.id.item01) {
            String appNameStr = getString(R.string.app_name) + ' ';
            try {
                appNameStr += "v" + 
                    getPackageManager().getPackageInfo(
                            getApplicationContext().getPackageName(), 0).versionName + ' ';
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String html = "<html>" +
                   "<b>" +
                    "<big>" + appNameStr + "</big>" +
                    "<br>" +
                   "\u00a9 2011 by Alex Sample" +
                   " <br>tutor.example" +
                   getExtraCopyright() +
                  "</b>" +
                  "<br><hr width=\"100%\" align=\"center\" size=\"1\"> " +
                  "<br>" +
                  "Words to learn are displayed at the top. Try to select the correct translation " +
                  "from the buttons below. The system adapts to your progress by repeating correct " +
                  "selections less frequently and incorrect selections more frequently. Try to move " +
                  "quickly. If unsure, don't try to puzzle it out. Just touch the first translation that " +
                  "seems correct. Aim for 100 words or per session but do not spend more than 5 or 10 minutes " +
                  "per session. " +
                  "<br><br>" +
                  "The last word and its translation display below the buttons. Some words " +
                  "may have multiple definitions you must learn. Only one correct definition is shown in " +
                  "the buttons but all are displayed afterwards." +
                  "<br><br>" +
                  "Send all questions and comments to <a href=\"mailto:feedback@tutor.example\">feedback@tutor.example</a>" +
                  "</html>";
            DialogUtils.showHTMLDialog(this, html);
        } else if (item.getItemId() == R.id.start_over) {
            // Starting over rebuilds the working deck from the raw vocabulary, which discards all
            // learned weights.
            reset();
        } else if (item.getItemId() == R.id.reset_counter) {
            TextView count = (TextView) findViewById(R.id.count);
            // Set to -1 and pre-incremented so the label shows 0, matching how doFlash counts.
            flash_count = -1;
            count.setText("" + ++flash_count);
        } // Reset Counter
        return true;
    } // onOptionsItemSelected()

    private void reset() {
        // Word's static state is reset before the vocabulary is rebuilt so the new words start
        // from fresh shared state.
        Word.initStatics();// Reset Word's static stuff
        initVocabulary(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // create the array of buttons that display answers
        for (int i = 0; i < choices.length; i++) {
            choices[i] = (Button) findViewById(R.id.c0 + i);
            choices[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.clearFocus();
                    // Converts the clicked view back to a button index; this relies on the button
                    // ids being consecutive, as assigned in the loop above.
                    int clicked = v.getId() - choices[0].getId();
                    if (curFlash != null) {
                        // Clicks arriving before any flash exists are ignored by the null check.
                        if (clicked == curFlash.right_id) { // correct answer

                            // A word answered right only after a wrong guess is still punished, so
                            // it keeps coming up more often.
                            vocabulary.adjustTreeWeights(curVal,
                                    initial_guess_wrong ? ProbabilityTree.FlashAction.PUNISH_ACTION
                                            : ProbabilityTree.FlashAction.REWARD_ACTION);
                            // The next flash is drawn before saving, so the saved deck already
                            // holds the weight change from this answer.
                            doFlash();
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(30);
                            try {
                                saveWorkingDeck();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else { // wrong answer
                            if (!initial_guess_wrong) {
                                // Only the first wrong button of a flash is recorded as the word's
                                // trouble decoy; later wrong clicks just disable their buttons.
                                initial_guess_wrong = true;
                                curFlash.word
                                        .setTroubleDecoy(curFlash.decoys[clicked]);
                            }
                            choices[clicked].setEnabled(false);
                            // Moves focus to the correct button so the user sees which choice was
                            // right before pressing it.
                            choices[curFlash.right_id].requestFocusFromTouch();
                        }
                    }
                } // onClick()
            }); // OnClickListener
        } // for choices

        // Loads or creates the deck and draws the first flash before the sound setup, so curWordID
        // is already set when the player is prepared.
        initVocabulary(false);

        // initialize the sound file
        soundRanges = readRanges();
        if (soundRanges != null) {
            final Button hideButt = (Button) findViewById(R.id.hideshow);
            hideButt.setVisibility(View.VISIBLE);
            hideButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's own text holds the state: "Hide" means the target word is
                    // currently visible.
                    boolean hide = hideButt.getText().equals(HIDE_TEXT);
                    findViewById(R.id.target).setVisibility(
                            hide ? View.GONE : View.VISIBLE);
                    hideButt.setText(hide ? SHOW_TEXT : HIDE_TEXT);

                }
            });

            // Both tapping the target word and the speak button replay the current word's span.
            View.OnClickListener sayIt = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playCurrentWord();
                }
            };
            final TextView target = (TextView) findViewById(R.id.target);
            target.setOnClickListener(sayIt);
            final ImageButton speakButt = (ImageButton) findViewById(R.id.speak);
            speakButt.setOnClickListener(sayIt);
            speakButt.setVisibility(View.VISIBLE);
            
            // Opened as a descriptor into the app package, since the recording is stored as a raw
            // resource inside it.
            AssetFileDescriptor AFD = getResources().openRawResourceFd(R.raw.pronounciations);
            FileDescriptor fd = AFD.getFileDescriptor();
            try {
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // The raw resource is a span of the package, so the player gets its offset and
                // length; the player keeps its own copy of the descriptor.
                MP.setDataSource(fd, AFD.getStartOffset(), AFD.getLength());
                AFD.close();
                MP.setLooping(false);
                MP.prepare();
                // The player is started and paused after about 60 ms, leaving it prepared and
                // paused so later seeks can be followed by start and pause.
                MP.start();
                Thread.sleep(60);
                MP.pause();
                MP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false reports the error as not handled by this listener.
                        return false;
                    }
                });

                // play the current word's span of the sound file once a seek finishes
                MP.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Playback runs on a separate thread because it sleeps for the span
                        // length in milliseconds, i.e. the end time minus the start time from
                        // readRanges. The length is taken from curWordID here, on the UI thread,
                        // so an answer given while the span plays cannot change it.
                        final int length = soundRanges[curWordID][1];
                        new Thread() {
                            public void run() {
                                MP.start();
                                try {
                                    Thread.sleep(length);
                                } catch (InterruptedException e) {
                                } // ignore
                                MP.pause();
                            }
                        }.start();
                    }
                });

            } catch (Throwable t) {
            } // fail silently
            // end of initializing the sound file
        } // if need to init the sound file

    } // onCreate()

    // recreate the working deck from the raw vocabulary, appending an id to each line
    private void initWorkingDeck() throws IOException {
        // delete current working_deck
        InputStream is = null;
        try {
          // The delete runs first, so the following open is expected to throw and leave is null,
          // which triggers the rebuild; a deck that still opens is kept as it is.
          getApplicationContext().deleteFile("working_deck");
          is = getApplicationContext().openFileInput("working_deck");
        } catch (FileNotFoundException fnfe) { 
          // fine, none existed to delete
        }
        if (is == null) {
          InputStream ds = getResources().openRawResource(R.raw.vocabulary);
          BufferedReader reader = new BufferedReader(new InputStreamReader(ds,"UTF-8"));
          FileOutputStream fos = getApplicationContext().openFileOutput("working_deck", Context.MODE_PRIVATE);
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
          try {
            // The raw resource's first line is its header and is copied as the deck's header.
            writer.write(reader.readLine() + System.getProperty("line.separator"));
            String line = reader.readLine();
            int id = 0;
            while (line != null) {
              line = line.trim();
              // Ids count data lines from 0 in file order; a raw line with four columns becomes
              // five, the most that initVocabulary accepts.
              writer.write(line + "," + id++);
              writer.write(System.getProperty("line.separator"));
              line = reader.readLine();
            }
          } finally {
            writer.close();
            reader.close();
          }
        } // if
    }


    private void saveWorkingDeck() throws IOException {
        // The deck is deleted and fully rewritten on each save rather than updated in place.
        getApplicationContext().deleteFile("working_deck");

        FileOutputStream fos = getApplicationContext().openFileOutput("working_deck", Context.MODE_PRIVATE);
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
        writer.write(HEADER + System.getProperty("line.separator"));
        // A one-element array lets the anonymous visitor record a write failure; after the first
        // IOException all remaining words are skipped, leaving a partial deck.
        final boolean failed[] = {false};
        
        vocabulary.walk(new ProbabilityTree.Visitor<Word>() {
            @Override
            public void visit(Word word, double importance) {
                // Weights are stored as logarithms and read back with Math.exp; a weight of 1.0 is
                // written as 0.0 and a weight of 2.0 as about 0.693.
                double logimp = Math.log(importance);
                if (!failed[0]) {
                    try {
                        writer.write(word.getRawBase());
                        writer.write(",");
                        writer.write(word.getTypeName());
                        writer.write(",");
                        writer.write(Double.toString(logimp));
                        writer.write(",");
                        writer.write(word.getRawDefStr());
                        writer.write(",");
                        writer.write(word.id+"");
                        writer.write(System.getProperty("line.separator"));
                    } catch (IOException ioe) {
                        failed[0] = true;
                    } // try/catch
                } // if
            } // visit()
        }); // walk anonymous inner class
        writer.close();
    }

    // data is CSV and tree expects each data item on one line
    private void initVocabulary(boolean fromScratch) {
        // All quiz state is reset before loading, so a reload never mixes with the previous tree
        // or flash.
        vocabulary = new ProbabilityTree<Word>();
        curFlash = null;
        initial_guess_wrong = false;
        flash_count = -1;

        try {
            // A new deck is built when starting over or when no file called working_deck is among
            // the app's private files.
            if (fromScratch || !Word.inSet(getApplicationContext().fileList(), "working_deck"))
                initWorkingDeck();

            InputStream is = getApplicationContext().openFileInput("working_deck");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));

            String line = reader.readLine();
            assert HEADER.equalsIgnoreCase(line);
            line = reader.readLine();
            // Reading stops at end of file or at the first empty line; words after a blank line
            // are never loaded.
            while (line != null && line.length() > 0) {
                // Fields are split on commas only, so neither a word nor its definition may
                // contain a comma; semicolons are used for multiple meanings.
                String tokens[] = line.split(",");
                // A line with fewer than four or more than five fields stops loading: the words
                // read so far stay in the tree but no flash is drawn.
                if (!(4 <= tokens.length && tokens.length <= 5)) {
                    Log.e("Tutor", "bad data for line: " + line);
                    reader.close();
                    return;
                }

                String base = tokens[0];
                String type = tokens[1];
                double importance = Double.parseDouble(tokens[2]);
                String definition = tokens[3];

                // The file holds log weights; for example a stored value of 0 gives a tree weight
                // of 1 and a stored value of -1 gives about 0.37.
                double impexp = Math.exp(importance);

                Word word = new Word(base, definition, type);
                // A four-field line keeps whatever id the Word constructor assigns; ids from the
                // file link each word to its recording row.
                if (tokens.length == 5)
                  word.id = Integer.parseInt(tokens[4]);
                
                vocabulary.addLeaf(word, impexp);
                line = reader.readLine();
            } // while
            reader.close();

            // The first flash is drawn only after the whole deck has loaded without errors; any
            // exception is printed and leaves the quiz without a flash.
            doFlash();

        } catch (Throwable t) {
            t.printStackTrace();
        }

    } // initVocabulary()

    // read the start time and length in milliseconds of each word's recording
    protected int[][] readRanges() {
        int ret[][] = null;
        try {
            InputStream is = getResources().openRawResource(R.raw.ranges);
            // The whole resource is read at once into a string decoded with the platform charset.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            String s = new String(bytes);
            BufferedReader br = new BufferedReader(new StringReader(s));

            ArrayList<int[]> al = new ArrayList<int[]>();
            String row = br.readLine();
            // An empty resource gives null, which turns off the sound features.
            if (row == null)
                return null;

            while (row != null && row.length() != 0) {
                String toks[] = row.split("\t");
                // Each row holds start and end times in seconds; for example "1.25\t2.5" gives a
                // start of 1250 ms and a length of 2500 - 1250 = 1250 ms.
                int start = Math
                        .round(Float.parseFloat(toks[0]) * 1000);
                int length = Math.round(Float.parseFloat(toks[1])
                        * 1000)
                        - start;
                al.add(new int[] { start, length });
                row = br.readLine();
            } // while
            is.close();

            // The list is copied into a fixed array whose row i matches the word with id i.
            ret = new int[al.size()][2];
            for (int i = 0; i < al.size(); i++) {
                int pair[] = al.get(i);
                ret[i][0] = pair[0];
                ret[i][1] = pair[1];
            }
        } catch (Throwable t) {
            // Any parse or read failure is logged and gives null, so a malformed row disables
            // sound for all words.
            Log.e("", "test", t);
            return null;
        }
        return ret;
    } // readRanges()

    // replace the third column of each range line with the matching vocabulary word
    public static void mergeNamesIntoRangeData(String vocab_fname,
            String ranges_fname, String out_fname) throws IOException {
        BufferedReader ranges = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(ranges_fname)), "UTF-8"));
        BufferedReader vocab = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(vocab_fname)), "UTF-8"));

        BufferedWriter new_ranges = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(out_fname), "UTF-8"));
        try {
            // Vocabulary line n, after the header, pairs with range line n; each range line needs
            // at least three tab-separated fields and the vocabulary must have as many data lines
            // as there are range lines.
            vocab.readLine(); // throw away the header
            String in = ranges.readLine();
            while (in != null && in.length() > 0) {
                String vtoks[] = vocab.readLine().split(",");
                String itoks[] = in.split("\t");
                // The range line's third field is replaced by the word from the first CSV column;
                // the other fields are copied unchanged.
                itoks[2] = vtoks[0];
                for (int i = 0; i < itoks.length; i++) {
                    // Every field, including the last, is followed by a tab, so each output line
                    // ends in a trailing tab before the line separator.
                    new_ranges.write(itoks[i] + "\t");
                }
                new_ranges.write(System.getProperty("line.separator"));
                in = ranges.readLine();
            }
            new_ranges.flush();
        } finally {
            // All three streams are closed in finally, even when a short vocabulary file makes the
            // loop fail.
            new_ranges.close();
            ranges.close();
            vocab.close();
        }
    }

} // class Tutor
