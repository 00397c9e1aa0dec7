/**
 * Two constant tables: nested integer tiers and five descending time limits.
 */
public interface GameConstants {
	static final int TIERS[][] = { { 17, 18, 19, 20, 21, 22}, {8,9,10,11}, {1,2, 231,232,233,234,235,236,237}, {18, 19, 20, 21} };
	static final int[] TIMES_LIMITS = {750, 600, 450, 300, 150};
}
