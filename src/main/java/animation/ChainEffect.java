/*
 * Drives a row of BarGrowEffects, one per item, as a scrolling meter. push moves earlier values
 * one bar along and triggers every bar with its own value, while update, start and stop are passed
 * on to each bar.
 */
package animation;

import java.util.ArrayList;
import java.util.List;

import items.AnimatedItem;

public class ChainEffect implements Effect {
	private float[] history;
	private final List effects = new ArrayList();
	public ChainEffect(List items) {
		for (Object object : items) {
			BarGrowEffect effect = new BarGrowEffect((AnimatedItem)object);
			effects.add(effect);
		}
		history = new float[effects.size()];
	}
	@Override
	public void update() {
		for (Object effectObject : effects) {
			BarGrowEffect barEffect = (BarGrowEffect) effectObject;
			barEffect.update();
		}
	}
	
	public void push(float val) {
		// Copies from the back so no entry is overwritten before it is read: with history [a, b,
		// c], pushing v gives [v, a, b].
		for (int i = effects.size() - 1; i >= 0; i--)
			history[i] = i > 0 ? history[i - 1] : val;
		for (int i = 0; i < effects.size(); i++) {
			BarGrowEffect effect = (BarGrowEffect) effects.get(i);
			effect.trigger(history[i]);
		}
	}
	@Override
	public void start() {
		for (Object effectObject : effects) {
			BarGrowEffect barEffect = (BarGrowEffect) effectObject;
			barEffect.start();
		}
	}
	
	@Override
	public void stop() {
		for (Object effectObject : effects) {
			BarGrowEffect barEffect = (BarGrowEffect) effectObject;
			barEffect.stop();
		}
	}
}
