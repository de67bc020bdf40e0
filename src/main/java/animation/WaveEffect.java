/*
 * Bobs items up and down on a sine wave whose height is radius, while running. The clock is wound
 * forward by one period whenever more than 1500 ms has passed.
 */
package animation;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import items.AnimatedItem;

public class WaveEffect implements Effect {
	private final List items;
	private final int radius;
	private long startTime;
	private boolean running;
	private final Map<AnimatedItem, Integer> appliedOffsets = new IdentityHashMap<AnimatedItem, Integer>();
	
	public WaveEffect(List items, int radius) {
		this.radius = radius;
		this.items = items;
	}
	
	// Sine offset with a 1.5 s period, each item shifted by 120 degrees
	private void placeItem(AnimatedItem item, long timeDiff, int offset) {
		float angle = timeDiff / 1500.0f * 360.0f + offset * 120.0f;
		int y = (int) (Math.sin(Math.toRadians(angle)) * radius);
		// Taking away the offset applied last frame before adding the new one keeps the item's
		// resting Y fixed. Identity keys keep equal but distinct items apart. Example: with radius
		// 10, the first item at 375 ms has an angle of 90 degrees and y = 10.
		Integer previous = appliedOffsets.put(item, y);
		int base = item.getY() - (previous != null ? previous : 0);
		item.setY(base + y);
		item.invalidate();
	}
	
	@Override
	public void update() {
		if (running) {
			animateItems(this.items);
		}
	}
	
	public void animateItems(List items) {
		long now = System.currentTimeMillis();
		long timeDiff;
		if (now - startTime > 1500) {
			startTime += 1500;
		}
		timeDiff = now - startTime;
		int i = 0;
		for (Object itemObject : items) {
			AnimatedItem item = (AnimatedItem) itemObject;
			placeItem(item, timeDiff, i);
			i++;
		}
	}

	@Override
	public void start() {
		running = true;
		startTime = System.currentTimeMillis();
	}

	@Override
	public void stop() {
		running = false;
	}
}
