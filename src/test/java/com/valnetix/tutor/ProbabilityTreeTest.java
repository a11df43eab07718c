/*
 * Checks a weighted tree of leaves. Walking it must report each leaf's weight as given. Positions
 * spread evenly over [0, 1) must land on leaves in proportion to their weights. Rewarding or
 * punishing the leaf found at a position must shrink or grow its share while the total stays 1.
 */
package com.valnetix.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProbabilityTreeTest {

    /**
     * Collects each leaf's weight through the tree's visitor; if a leaf were visited twice, the
     * map would keep its last weight.
     */
    private static Map<String, Double> weights(ProbabilityTree<String> tree) {
        final Map<String, Double> weights = new HashMap<String, Double>();
        tree.walk(new ProbabilityTree.Visitor<String>() {
            @Override
            public void visit(String leaf, double weight) {
                weights.put(leaf, weight);
            }
        });
        return weights;
    }

    @Test
    public void leavesShareTheRangeByWeight() {
        ProbabilityTree<String> tree = new ProbabilityTree<String>();
        String[] leaves = {"a", "b", "c", "d", "e"};
        double[] given = {1, 2, 1, 4, 2};
        for (int i = 0; i < leaves.length; i++)
            tree.addLeaf(leaves[i], given[i]);
        Map<String, Double> weights = weights(tree);
        Map<String, Integer> hits = new HashMap<String, Integer>();
        // The given weights sum to 10, so 10000 even steps should give each leaf about weight/10
        // of the hits; leaf d with weight 4 expects about 4000 hits, a share of 0.4 within 0.001.
        for (int i = 0; i < 10000; i++)
            hits.merge(tree.findLeafAt(i / 10000.0), 1, Integer::sum);
        for (int i = 0; i < leaves.length; i++) {
            assertEquals(given[i], weights.get(leaves[i]), 1e-12);
            assertEquals(given[i] / 10, hits.get(leaves[i]) / 10000.0, 1e-3);
        }
    }

    /** The share of the leaf found at val after an action on it; the tree's weight stays 1. */
    private static double shareAfter(ProbabilityTree.FlashAction action, double val) {
        ProbabilityTree<String> tree = new ProbabilityTree<String>();
        // Eight leaves of weight 1 start with a share of 1/8 each, the bound the next test
        // compares against.
        for (int i = 0; i < 8; i++)
            tree.addLeaf("w" + i, 1.0);
        String leaf = tree.findLeafAt(val);
        tree.adjustTreeWeights(val, action);
        double total = 0;
        for (double weight : weights(tree).values())
            total += weight;
        assertEquals(1.0, total, 1e-9);
        return weights(tree).get(leaf);
    }

    @Test
    public void rewardLowersAndPunishRaisesTheLeafFound() {
        // the history of actions is shared by every tree: each check holds whatever came before
        for (double val : new double[] {0.05, 0.3, 0.62, 0.97}) {
            assertTrue(shareAfter(ProbabilityTree.FlashAction.REWARD_ACTION, val) < 1.0 / 8);
            assertTrue(shareAfter(ProbabilityTree.FlashAction.PUNISH_ACTION, val) > 1.0 / 8);
        }
    }
}
