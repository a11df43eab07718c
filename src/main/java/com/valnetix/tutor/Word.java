package com.valnetix.tutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A vocabulary word: its base form, its type and its definitions separated by ';'.
 * Every word made joins a shared list, from which flash() draws the decoys.
 */
public class Word {
    /**
     * Upper bound on the buttons of a round, the right choice included, so flash() keeps at most
     * MAX_CHOICES - 1 decoys.
     */
    static final int MAX_CHOICES = 5;
    private static final String DEF_SEP = ";";
    /**
     * Every constructor appends here and nothing removes a single word; only initStatics() empties
     * it, so words from earlier decks stay decoys until then.
     */
    private static ArrayList<Word> words = new ArrayList<Word>();
    private static int next_id = 0;
    private static Random rand = new Random();

    public int id;
    private final String base;
    private final String definition;
    private final String type;
    private String trouble_decoy = null;

    /**
     * One quiz round: the word, the choices for the buttons and the index of
     * the right choice among them.
     */
    public static class Flash {
        public Word word;
        /**
         * Holds every choice in button order, the right one included at right_id.
         */
        public String decoys[];
        public int right_id;
    }

    public Word(String base, String definition, String type) {
        this.base = base;
        this.definition = definition;
        this.type = type;
        // Ids follow construction order from 0, so a word's id is its position in the list it was
        // read from.
        id = next_id++;
        words.add(this);
    }

    /** Forget every word made so far and number the next ones from 0. */
    static void initStatics() {
        words.clear();
        next_id = 0;
    }

    /**
     * Linear search of set, which must not be null.
     */
    static boolean inSet(String set[], String item) {
        return Arrays.asList(set).contains(item);
    }

    public String getBase() {
        return base;
    }

    public String getRawBase() {
        return base;
    }

    public String getTypeName() {
        return type;
    }

    public String getDefStr() {
        return definition;
    }

    public String getRawDefStr() {
        return definition;
    }

    /** Offer this choice again in later flashes of the word. */
    public void setTroubleDecoy(String decoy) {
        trouble_decoy = decoy;
    }

    /**
     * Draw a quiz round: one of this word's definitions beside definitions of
     * other words of its type, its trouble decoy always kept among them.
     * @return null when no other word of its type gives a decoy
     */
    public Flash flash() {
        // A definition without ';' yields one own entry, the whole string.
        List<String> own = Arrays.asList(definition.split(DEF_SEP));
        ArrayList<String> decoys = new ArrayList<String>();
        // Decoys come only from other words of the same type, skip this word's own definitions and
        // appear once: for "house;home" beside "home;hearth" and "floor;flat" they are hearth,
        // floor and flat.
        for (Word other : words)
            if (other != this && other.type.equals(type))
                for (String def : other.definition.split(DEF_SEP))
                    if (!own.contains(def) && !decoys.contains(def))
                        decoys.add(def);
        if (decoys.isEmpty())
            return null;
        Collections.shuffle(decoys, rand);
        // Moved to the front after the shuffle so the trimming below, which cuts from the end,
        // never drops it; a decoy not present this round is left out.
        if (decoys.remove(trouble_decoy))
            decoys.add(0, trouble_decoy);
        // Leaves at most MAX_CHOICES - 1 decoys so the right choice fits: six decoys become four,
        // then five choices.
        while (decoys.size() >= MAX_CHOICES)
            decoys.remove(decoys.size() - 1);

        Flash flash = new Flash();
        flash.word = this;
        // Any index from 0 to size inclusive, so the right choice can also land last.
        flash.right_id = rand.nextInt(decoys.size() + 1);
        decoys.add(flash.right_id, own.get(rand.nextInt(own.size())));
        flash.decoys = decoys.toArray(new String[decoys.size()]);
        return flash;
    }
}
