/*
 * Animates one item's height like an equalizer bar. trigger turns a value into a target fraction
 * of the maximum height, stamps the start time and sets accelerating and running. Each update then
 * grows the bar toward that target over about 100 ms, restarts the clock, and shrinks it over
 * about 200 ms to twice the minimum height, where finish stops it.
 */
package animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.Random;

import items.AnimatedItem;

public class BarGrowEffect implements Effect {
	private final AnimatedItem item;
	private boolean accelerating;
	private long startTime;
	private boolean running;
	private double startRatio;
	private double targetRatio;
	
	public BarGrowEffect(AnimatedItem item) {
		this.item = item;
	}
	
	private void stepDecelerate(long timeDiff) {
		// Shrinks over 200 ms: the default DecelerateInterpolator returns 1 at time 1, so progress
		// hits 0 and h equals start. The early return keeps the bar from growing during this
		// phase.
		float time = timeDiff / 200.0f;
		int start = item.getMinHeight() * 2;
		int end = (int) (item.getMaxHeight() * targetRatio);
		float progress = (1 - (new DecelerateInterpolator()).getInterpolation(time));
		int h = start + (int) (progress * (end - start));
		if (h > item.getHeight())
			return;
		if (h <= start) {
			finish();
		} else {
			item.setHeight(h);
			item.invalidate();
		}
	}
	
	private void stepAccelerate(long timeDiff) {
		// Grows over 100 ms: AccelerateInterpolator squares the time, so at 50 ms the bar is a
		// quarter of the way. Once h reaches end it is clamped, and the shrink phase begins with a
		// fresh start time.
		float time = timeDiff / 100.0f;
		int start = (int) (startRatio * item.getMaxHeight());
		int end = (int) (item.getMaxHeight() * targetRatio);
		float progress = (new AccelerateInterpolator()).getInterpolation(time);
		int h = start + (int) (progress * (end - start));
		if (h >= item.getHeight()) {
			boolean finished = false;
			if (h >= end) {
				h = end;
				finished = true;
			}
			item.setHeight(h);
			item.invalidate();
			if (finished) {
				accelerating = false;
				startTime = System.currentTimeMillis();
			}
		}
	}
	
	private void finish() {
		item.setHeight(item.getMinHeight() * 2);
		item.invalidate();
		running = false;
	}
	
	private boolean exceedsRatio(double ratio) {
		double currentRatio = ((double) item.getHeight()) / item.getMaxHeight();
		return currentRatio > ratio;
	}
	
	private void step() {
		long now = System.currentTimeMillis();
		long timeDiff = now - startTime;
		if (accelerating) {
			stepAccelerate(timeDiff);
		} else {
			stepDecelerate(timeDiff);
		}
	}
	
	@Override
	public void update() {
		if (running) {
			step();
		}
	}

	public void trigger(float value) {
		double ratio;
		if (value < 2.0) {
			ratio = 0.2f;
		} else if (value >= 2 && value <= 14) {
			// A value of 7 gives 0.2 + 0.5 * 0.4 = 0.4 of the maximum height.
			ratio = 0.2 + ((double) value / 14.0) * 0.4;
		} else {
			// Adding a random float in [0, 1) and capping the result keeps large values between
			// 0.8 and 1.0.
			ratio = 0.8f + (new Random()).nextFloat();
			if (ratio > 1.0)
				ratio = 1.0;
		}
		
		if (exceedsRatio(ratio))
			return;
		startRatio = item.getHeight() / item.getMaxHeight();
		targetRatio = ratio;
		startTime = System.currentTimeMillis();
		accelerating = true;
		running = true;
	}
	
	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}
}
