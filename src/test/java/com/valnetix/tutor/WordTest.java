/*
 * Checks how Word.flash picks its choices, starting each test from an empty shared word list so
 * that decoys come only from the words that test makes.
 */
package com.valnetix.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class WordTest {

    @Before
    public void freshWords() {
        Word.initStatics();
    }

    @Test
    public void flashOffersOneOwnDefinitionAmongDistinctDecoysOfItsType() {
        Word casa = new Word("casa", "house;home", "noun");
        new Word("hogar", "home;hearth", "noun");
        new Word("piso", "floor;flat", "noun");
        new Word("comer", "to eat", "verb");
        // Decoys come only from hogar and piso, minus casa's own 'home', which leaves hearth,
        // floor and flat; 20 rounds cover different shuffles.
        for (int round = 0; round < 20; round++) {
            Word.Flash flash = casa.flash();
            List<String> choices = Arrays.asList(flash.decoys);
            assertTrue(Arrays.asList("house", "home").contains(choices.get(flash.right_id)));
            assertEquals(choices.size(), new HashSet<String>(choices).size());
            for (int i = 0; i < choices.size(); i++)
                if (i != flash.right_id)
                    assertTrue(Arrays.asList("hearth", "floor", "flat").contains(choices.get(i)));
        }
    }

    @Test
    public void troubleDecoyComesBackAmongAtMostFiveChoices() {
        Word rojo = new Word("rojo", "red", "adjective");
        // Six other adjectives give six decoys; trimming keeps four, and the right answer makes
        // five. 'grey' is moved to the front, so it is never trimmed.
        for (String colour : new String[] {"blue", "green", "white", "black", "brown", "grey"})
            new Word(colour, colour, "adjective");
        rojo.setTroubleDecoy("grey");
        for (int round = 0; round < 20; round++) {
            List<String> choices = Arrays.asList(rojo.flash().decoys);
            assertEquals(5, choices.size());
            assertTrue(choices.contains("grey"));
        }
    }

    @Test
    public void flashIsNullWithoutAnotherWordOfItsType() {
        Word comer = new Word("comer", "to eat", "verb");
        new Word("perro", "dog", "noun");
        // tragar is a verb, but its only definition is also one of comer's, so no decoy is left
        // and flash returns null.
        new Word("tragar", "to eat", "verb");
        assertNull(comer.flash());
    }
}
