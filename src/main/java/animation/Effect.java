/*
 * Frame-step contract: update advances one frame; start and stop toggle running.
 */
package animation;

public interface Effect {
	public void update();
	public void start();
	public void stop();
}
