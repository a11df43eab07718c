package com.valnetix.tutor;

import java.io.BufferedWriter;
import java.io.IOException;

public class ProbabilityTree<Leaf> {
	/****************
	 Instance data
	 ****************/
	private double left_weight;
	private double node_weight;
	private Object left;
	private Object right;
	private int right_leaf_hits, left_leaf_hits;
	
	/**********************************************************************************
	 Weight adjustment state shared by all trees.
	 **********************************************************************************/

	// Parameters of the adjustment algorithms
	private static final double MAX_REWARD = 0.8, MIN_REWARD = 0.3, NORM_REWARD = 0.5;
	private static final int MIN_PUNISH = 8, MAX_PUNISH = 2, NORM_PUNISH = 3;
	private static final int HISTORY_ESTABLISHED = 4;
	private static final int N_RECENTS = 5;
	private static int total_leaf_hits = 0;
	private static int words_flashed = 0;
	private static FlashAction flash_results[] = new FlashAction[N_RECENTS];
	
	private static final String SEP = System.getProperty("line.separator");
	
	enum FlashAction {
		REWARD_ACTION, PUNISH_ACTION, RIGHT_BUT_PUNISH
	};

	private static void tabOut(BufferedWriter out, int tabs) throws IOException {
		for (int i = 0; i < tabs; i += 1) {
			out.write("   ");
		}
	}
	
	/**
	 * Initialize an empty tree
	 */
	public ProbabilityTree() {
		left_weight = 0.0;
		node_weight = 0.0;
		right_leaf_hits = 0;
		left_leaf_hits = 0;
	}
	
	/**
	 * Constructor used internally to generate nodes
	 * @param l Left leaf
	 * @param l_weight Left leaf's weight
	 * @param r Right leaf
	 * @param r_weight Right leaf's weight
	 */
	@SuppressWarnings("unchecked")
	private ProbabilityTree(Object l, double l_weight, Object r, double r_weight) {
		left = l;
		right = r;
		left_weight = l_weight;
		node_weight = l_weight + r_weight;
		right_leaf_hits = 0;
		left_leaf_hits = 0;
	}
	
	/**
	 * Add a new leaf, making a new node if necessary
	 * @param child The new leaf
	 * @param child_weight The weight of the leaf
	 */
	@SuppressWarnings("unchecked")
	public void addLeaf(Leaf child, double child_weight) {
		if (left == null) {
			left = child;
			left_weight = child_weight;
		} else if (right == null) {
			// The right weight is not stored separately; the shared node_weight += at the end
			// makes node_weight - left_weight equal child_weight.
			right = child;
		} else if (node_weight - left_weight > left_weight) {
			if (left instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)left).addLeaf(child, child_weight);
			else
				left =
				new ProbabilityTree<Leaf>(left, left_weight, child, child_weight);
			// Done for both branches so left_weight stays the sum of the left subtree.
			left_weight += child_weight;
		} else {
			if (right instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)right).addLeaf(child, child_weight);
			else
				right =
				new ProbabilityTree<Leaf>(right, node_weight - left_weight, child, child_weight);
		}
		node_weight += child_weight;
	}
	
	/**
	 * Dump tree to a file for debugging
	 * @param dump_file The file to write to
	 * @param label The label of this leaf
	 * @param level How deep we are in the tree
	 */
	private void dumpTree(BufferedWriter dump_file, String label, int level)
	throws IOException {
		tabOut(dump_file, level);
		dump_file.write(label + ": " + node_weight + SEP);
		if (left != null) {
			if (left instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)left).dumpTree(dump_file, "left", level+1);
			else {
				tabOut(dump_file, level+1);
				dump_file.write("left: " + left_weight + SEP);
			}
		} else
			dump_file.write("left == NULL");
		if (right != null) {
			if (right instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)right).dumpTree(dump_file, "right", level+1);
			else {
				tabOut(dump_file, level+1);
				dump_file.write("right: " + (node_weight - left_weight) + SEP);
			}
		} else
			dump_file.write("right == NULL" + SEP);

	}

	/**
	 * The abstract concept of what to do when visiting each leaf in the tree
	 * @param <Card> The leaf type
	 */
	public interface Visitor<Card> {
		public void visit(Card word, double weight);
	}
	
	/**
	 * Walk the tree's leaves, applying a Visitor
	 * @param visitor The Visitor to use
	 */
	public void walk(Visitor<Leaf> visitor) {
		walk(visitor, 0);
	}
	
	@SuppressWarnings("unchecked")
	private void walk(Visitor<Leaf> visitor, int level) {
		if (left != null) {
			if (left instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)left).walk(visitor, level+1);
			else
				visitor.visit((Leaf)left, left_weight);
		}
		if (right != null) {
			if (right instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)right).walk(visitor, level+1);
			else
				visitor.visit((Leaf)right, node_weight - left_weight);
		}
	}

	@SuppressWarnings("unchecked")
	private void printHitStats(BufferedWriter out, double total_weight) throws IOException {
		if (left != null) {
			if (left instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)left).printHitStats(out, total_weight);
			else {
				double desired_probability = left_weight / total_weight;
				// total_leaf_hits is shared by every tree, so the achieved share is over all
				// trees' hits and is NaN before any hit.
				double achieved_probability = (double)left_leaf_hits / (double)total_leaf_hits;
				out.write(desired_probability + ", " + (desired_probability-achieved_probability)
						+ SEP);
			}
		}
		if (right != null) {
			if (right instanceof ProbabilityTree)
				((ProbabilityTree<Leaf>)right).printHitStats(out, total_weight);
			else {
			double desired_probability = (node_weight - left_weight) / total_weight;
			double achieved_probability = (double)right_leaf_hits / (double)total_leaf_hits;
			out.write(desired_probability + ", " + (desired_probability-achieved_probability)
					+ SEP);
			}
		}
	}
	
	/**
	 * Return the appropriate leaf for a probability
	 * @param val A value between 0 and 1
	 * @return Found Leaf
	 */
	@SuppressWarnings("unchecked")
	public Leaf findLeafAt(double val) {
		assert (0.0 <= val && val <= 1.0);
		// Scale val into this node's weight range: e.g. node_weight 4, left_weight 1, val 0.5
		// gives thresh 2, so the right side is taken.
		double thresh = node_weight * val;
		Leaf leaf;
		if (thresh < left_weight) {
			if (left instanceof ProbabilityTree)
				leaf = ((ProbabilityTree<Leaf>)left).findLeafAt(thresh/left_weight);
			else {
				left_leaf_hits += 1;
				total_leaf_hits += 1;
				leaf = (Leaf)left;
			}
		} else {
			if (right instanceof ProbabilityTree)
				leaf =
					((ProbabilityTree<Leaf>)right).
					findLeafAt((thresh-left_weight) / (node_weight-left_weight));
			else {
				right_leaf_hits += 1;
				total_leaf_hits += 1;
				leaf = (Leaf)right;
			}
		}
		return leaf;
	}

	/**
	 * Interface to the weight adjustment functionality
	 * @param val A probability
	 * @param action Action taken on leaf
	 */
	public void adjustTreeWeights(double val, FlashAction action) {
		// Circular buffer of the last N_RECENTS actions; words_flashed keeps counting past
		// N_RECENTS, so it is also the history length.
		flash_results[words_flashed % N_RECENTS] = action;
		words_flashed += 1;
		// The adjustment is computed from the unnormalised total before rescaling;
		// normalizeTreeWeights then makes node_weight 1.0 again.
		adjustWeightsFrom(val, action, node_weight);
		normalizeTreeWeights();
	}

	/**
	 * Determine the appropriate weight adjustment amount.
	 * A rewarded leaf loses weight (negative adjustment); a punished leaf,
	 * including one answered right but still punished, gains weight.
	 */
	private static double calcWeightAdjustment(FlashAction action, double word_weight, double tree_weight) {
		double extra_weight = 0.0;
		if (action == FlashAction.REWARD_ACTION) {
			extra_weight = -reward(word_weight);
		} else if (action == FlashAction.PUNISH_ACTION) {
			extra_weight = punish(word_weight, tree_weight);
		}
		else { /* RIGHT_BUT_PUNISH */
			extra_weight = punish(word_weight, tree_weight);
		}
		return extra_weight;
	}
	
	/**
	 * Adjust the weights of a branch starting at this node.
	 * @param val Probability of card being visited
	 * @param action Action taken on the leaf
	 * @param tree_weight Total weight of the whole tree
	 * @return Change in the weight for visited node
	 */
	@SuppressWarnings("unchecked")
	private double adjustWeightsFrom(double val, FlashAction action, double tree_weight) {
		// Must descend exactly as findLeafAt does for the same val, so the adjusted leaf is the
		// one that was shown; any weight change between the two calls shifts the path.
		double thresh = node_weight * val;
		double extra_weight;
		if (thresh < left_weight) {
			if (left instanceof ProbabilityTree) {
				extra_weight =
					((ProbabilityTree<Leaf>)left).
					adjustWeightsFrom(thresh/left_weight, action, tree_weight);
			} else {
				extra_weight = calcWeightAdjustment(action, left_weight, tree_weight);
			}
			// Only left_weight is kept explicitly; the right side's weight is node_weight -
			// left_weight, so updating node_weight alone adjusts it.
			left_weight += extra_weight;
		} else {
			if (right instanceof ProbabilityTree) {
				extra_weight =
					((ProbabilityTree<Leaf>)right).
					adjustWeightsFrom((thresh-left_weight) / (node_weight - left_weight),
							action, tree_weight);
			} else {
				extra_weight = calcWeightAdjustment(action, node_weight-left_weight, tree_weight);
			}
		}
		// The change propagates up through every ancestor's return value, keeping each node_weight
		// equal to the sum of its leaves.
		node_weight += extra_weight;
		assert(node_weight > 0);
		return extra_weight;
	}

	/**
	 * Fraction of recent flashes that were successful
	 */
	static double recent_success() {
		int result = 0;
		int n_flashes = N_RECENTS;
		
		if (words_flashed == 0)
			return 1.0;

		if (words_flashed < N_RECENTS)
			n_flashes = words_flashed;
		
		for (int i = 0; i < n_flashes; i += 1) {
			// RIGHT_BUT_PUNISH counts as a success here; only PUNISH_ACTION counts as failure.
			if (flash_results[i] != FlashAction.PUNISH_ACTION)
				result += 1;
		}

		return (double)result/n_flashes;
	}

	/**
	 * Fraction of recent flashes that were failures
	 */
	private static double recent_failure() {
		return 1.0 - recent_success();
	}

	/**
	 * Extra weight for a punished word: raises it toward a target share of
	 * the tree's weight. Before enough history exists the target is a fixed
	 * share; afterwards it lies between a minimum and maximum share, growing
	 * with the recent failure rate. A word already above the target keeps
	 * its weight.
	 *
	 * @param word_weight The weight of this word (amount of bias towards it)
	 * @param tree_weight The weight of the tree that this word belongs to (i.e.
	 * "lesson")
	 */
	private static double punish(double word_weight, double tree_weight) {
		double target_weight;
		double extra_weight;

		// MIN_PUNISH is larger than MAX_PUNISH, so this is the smaller share: with tree_weight
		// 1.0, min 1/8 and max 1/2, and both are raised to word_weight at least.
		double min_target = tree_weight / MIN_PUNISH;
		if (min_target < word_weight) min_target = word_weight;
		double max_target = tree_weight / MAX_PUNISH;
		if (max_target < word_weight) max_target = word_weight;
		
		/* Give it a second chance */
		if (words_flashed < HISTORY_ESTABLISHED) {
			// With tree_weight 1.0 the target is 1/3; a word already heavier than that gets no
			// change below.
			target_weight = tree_weight / NORM_PUNISH;
		} else {
			double failure_rate = recent_failure();
			// Failure rate 0.4 with tree_weight 1 and a light word gives 0.125 + 0.375 * 0.4 =
			// 0.275.
			target_weight = min_target + (max_target - min_target) * failure_rate;
		}
		if (target_weight < word_weight) {
			/* It's going to stay the same */
			extra_weight = 0.0;
		}
		else {
			extra_weight = target_weight - word_weight;
			assert(word_weight + extra_weight <= max_target);
		}
		return extra_weight;
	}

	/**
	 * Amount by which to reduce a rewarded word's weight.
	 * Before enough history exists a fixed fraction is used; afterwards the
	 * reduction lies between a minimum and maximum fraction, growing with
	 * the recent success rate.
	 *
	 * @param word_weight The weight of this word
	 * @return The reduction in weight
	 */
	private static double reward(double word_weight) {
		double result;

		if (words_flashed < HISTORY_ESTABLISHED) {
			result = word_weight * NORM_REWARD;
		} else {
			double max_reduction = word_weight * MAX_REWARD;
			double min_reduction = word_weight * MIN_REWARD;
			double success_ratio = recent_success();
			// Success 1.0 removes 80% of the weight and success 0.0 removes 30%, so a rewarded
			// leaf always stays positive.
			result = min_reduction + (max_reduction - min_reduction) * success_ratio;
		}
		return result;
	}

	/**
	 * Scale all the weights so that the whole tree's weight is 1.0.
	 */
	private void normalizeTreeWeights() {
		// Relies on node_weight > 0; an empty tree would divide by zero.
		scaleWeightsBy(1.0/node_weight);
	}
	
	/**
	 * Multiply all nodes' weights by a scale factor
	 * @param sf The scale factor to use
	 */
	private void scaleWeightsBy(double sf) {
		if (left != null && left instanceof ProbabilityTree)
			((ProbabilityTree<Leaf>)left).scaleWeightsBy(sf);
		if (right != null && right instanceof ProbabilityTree)
			((ProbabilityTree<Leaf>)right).scaleWeightsBy(sf);
		// Children are scaled first, but the order does not matter because each node only scales
		// its own fields; leaf right weights follow from the difference.
		left_weight *= sf;
		node_weight *= sf;
	}

}
