/*
 * Spins items around a centre point from positions stored at construction, so each frame sets an
 * absolute place rather than adding to the last one. Time runs in 2000 ms cycles of two full turns
 * each. The first item follows this main angle only, and every later item adds a lead that swells
 * and then falls back to zero within the cycle.
 */
package animation;

import android.graphics.Point;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import items.AnimatedItem;

public class OrbitEffect implements Effect {
	private final int centerX;
	private final int centerY;
	private final List origins;
	private final List items;
	private boolean running;
	private long startTime;
	
	public OrbitEffect(List items, int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.items = items;
		origins = new ArrayList();
		for (Object itemObject : items) {
			AnimatedItem item = (AnimatedItem) itemObject;
			origins.add(new Point(item.getOriginX(), item.getOriginY()));
		}
	}
	
	/**
	 * For item i of n, the lead peaks at 40 * (n - i) degrees. With three items, item 1 reaches 80
	 * degrees at 1000 ms, where decelerateOffset also starts at 80, and it returns to 0 at 2000
	 * ms.
	 */
	private float easeOffset(long timeDiff, int n) {
		float time = timeDiff / 1000.0f;
		float progress = new AccelerateDecelerateInterpolator().getInterpolation(time);
		return progress * (40.0f * n);
	}
	
	private float decelerateOffset(long timeDiff, int n) {
		float time = (timeDiff - 1000) / 1000.0f;
		float progress = -new AccelerateDecelerateInterpolator().getInterpolation(time);
		float len = (40.0f * n);
		return len + (progress * len);
	}
	
	private void rotateItem(AnimatedItem item, double angle, Point origin) {
		angle = Math.toRadians(angle);
		int rotX = centerX + (int) ((origin.x - centerX) * Math.cos(angle) - (origin.y - centerY) * Math.sin(angle));
		int rotY = centerY + (int) ((origin.x - centerX) * Math.sin(angle) + (origin.y - centerY) * Math.cos(angle));
		item.setX(rotX);
		item.setY(rotY);
		item.invalidate();
	}
	
	@Override
	public void update() {
		if (!running || items.size() == 0)
			return;
		if (origins.size() == 0)
			return;
		long now = System.currentTimeMillis();
		long timeDiff;
		if (now - startTime > 2000) {
			startTime += 2000;
		}
		timeDiff = now - startTime;
		float mainOffset = (timeDiff / 2000.0f) * 720;
		int i = 0;
		for (Object itemObject : items) {
			AnimatedItem item = (AnimatedItem) itemObject;
			double angle;
			if (i > 0 && timeDiff > 1000) {
				float background = decelerateOffset(timeDiff, items.size() - i);
				angle = background + mainOffset;
			} else {
				if (i > 0) {
					float background = easeOffset(timeDiff, items.size() - i);
					angle = background + mainOffset;
				} else {
					angle = mainOffset;
				}
			}
			try {
				rotateItem(item, angle, (Point) origins.get(i));
			} catch (Exception ex) {}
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
