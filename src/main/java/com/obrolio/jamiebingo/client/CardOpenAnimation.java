/*
 * Computes eased position and scale for a card animating from a small source rectangle to its
 * full-size target, plus how long a reverse close should take.
 */
package com.obrolio.jamiebingo.client;

public final class CardOpenAnimation {
	public static final double DURATION = 0.46D;
	private CardOpenAnimation() {}

	public static Frame sample(int sourceX, int sourceY,
			int sourceWidth, int targetX, int targetY, int targetWidth, double seconds) {
		// Progress is clamped to 0 to 1; for example, 0.23 seconds gives t = 0.5, and smootherstep
		// also gives 0.5.
		double t = Math.clamp(seconds / DURATION, 0.0D, 1.0D);
		// smootherstep easing
		double ease = t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
		// A 32-wide source with a 128-wide target starts at scale 0.25 and grows to 1; the max
		// guards against dividing by zero.
		double startScale = sourceWidth / (double) Math.max(1, targetWidth);
		return new Frame(
				(float) (sourceX + (targetX - sourceX) * ease),
				(float) (sourceY + (targetY - sourceY) * ease),
				(float) (startScale + (1.0D - startScale) * ease));
	}

	/**
	 * Closing from 0.3 seconds open with 0.1 elapsed leaves 0.2, never below zero.
	 */
	public static double closingTime(double fromSeconds, double elapsed) {
		return Math.max(0.0D, Math.min(DURATION, fromSeconds) - Math.max(0.0D, elapsed));
	}

	public record Frame(float x, float y, float scale) {}
}
