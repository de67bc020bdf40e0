/*
 * Moves items from wherever they sit to four points at the top, right, bottom and left of a
 * circle, then stops. start records the time and builds the corners. Each update pulls item i
 * toward corner i, and after 300 ms stop clears running and calls the listener's onFinish if one
 * is set.
 */
package animation;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import items.AnimatedItem;

public class CornerSpreadEffect implements Effect {
	private boolean running;
	private long startTime;
	private final List corners = new ArrayList();
	private final int centerX;
	private final int centerY;
	private final List items;
	private final int radius;
	private Callback2 listener;
	
	public CornerSpreadEffect(List items, int centerX, int centerY, int radius) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.items = items;
		this.radius = radius;
	}
	
	/**
	 * Rotates the point straight above the centre by 0, 90, 180 and 270 degrees. With y growing
	 * downward, 90 degrees maps (cx, cy - r) to (cx + r, cy), so the corners run clockwise from
	 * the top.
	 */
	private void buildCorners() {
		Point point = new Point();
		point.x = centerX;
		point.y = centerY - radius;
		for (int i = 0; i < 4; i++) {
			Point corner = new Point(point);
			rotatePoint(i * 90.0, corner);
			corners.add(corner);
		}
	}
	
	private void rotatePoint(double angle, Point point) {
		angle = Math.toRadians(angle);
		int rotX = centerX + (int) ((point.x - centerX) * Math.cos(angle) - (point.y - centerY) * Math.sin(angle));
		int rotY = centerY + (int) ((point.x - centerX) * Math.sin(angle) + (point.y - centerY) * Math.cos(angle));
		point.x = rotX;
		point.y = rotY;
	}
	
	@Override
	public void update() {
		if (!running)
			return;
		long timeDiff = System.currentTimeMillis() - startTime;
		if (timeDiff > 300)
			timeDiff = 300;
		for (int i = 0; i < items.size(); i++) {
			AnimatedItem item = (AnimatedItem) items.get(i);
			// Only items with a corner are moved; the loop stops at the first item past the corner
			// list.
			if (corners.size() <= i || corners.get(i) == null)
				break;
			int x = item.getX();
			int y = item.getY();
			
			int absX = ((Point) corners.get(i)).x;
			int absY = ((Point) corners.get(i)).y;
			// Each frame covers the fraction timeDiff/300 of the gap still left from the current
			// position. At the 300 ms clamp that fraction is 1, so the item lands exactly on its
			// corner.
			int placeX = x + (int) ((absX - item.getX()) * (timeDiff / 300.0f));
			int placeY = y + (int) ((absY - item.getY()) * (timeDiff / 300.0f));
			item.setX(placeX);
			item.setY(placeY);
			item.invalidate();
		}
		if (timeDiff == 300) {
			stop();
		}
	}
	
	public void setListener(Callback2 listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		running = true;
		startTime = System.currentTimeMillis();
		buildCorners();
	}

	@Override
	public void stop() {
		running = false;
		if (listener != null) {
			((Callback2) listener).onFinish();
		}
	}
	
	public interface Callback2 {
		public void onFinish();
	}
}
