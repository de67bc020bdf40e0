/*
 * Holds a bar's current centre and height next to the values it was built with, and keeps a RectF
 * for drawing. The setters only change the numbers; the rect catches up only when update() or
 * invalidate() runs, so an effect must call one of them before the next draw.
 */
package items;

import android.graphics.RectF;

/**
 * One bar of the recognition progress view: a rounded rect of width 2*radius and the given
 * height, centred on (x, y). The effects move it and change its height, then call invalidate().
 */
public class AnimatedItem {
    private final int initialX;
    private final int initialY;
    private final int maxHeight;
    private final int radius;
    private final RectF rect = new RectF();
    private int x;
    private int y;
    private int height;

    public AnimatedItem(int x, int y, int height, float maxHeight, int radius) {
        this.initialX = x;
        this.initialY = y;
        this.x = x;
        this.y = y;
        this.height = height;
        // A fractional maxHeight is truncated, so 40.9 becomes 40.
        this.maxHeight = (int) maxHeight;
        this.radius = radius;
        update();
    }

    public void update() {
        // Heights are halved with integer division. x=50, y=100, height=30, radius=4 gives (46,
        // 85, 54, 115), and an odd height of 31 also spans 30 pixels.
        rect.set(x - radius, y - height / 2, x + radius, y + height / 2);
    }

    public void invalidate() {
        update();
    }

    public RectF getRect() {
        return rect;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * The shortest bar is as tall as its radius.
     */
    public int getMinHeight() {
        return radius;
    }

    public int getInitialX() {
        return initialX;
    }

    public int getInitialY() {
        return initialY;
    }

    /**
     * Returns the same value as getInitialX; getOriginY likewise mirrors getInitialY.
     */
    public int getOriginX() {
        return initialX;
    }

    public int getOriginY() {
        return initialY;
    }
}
