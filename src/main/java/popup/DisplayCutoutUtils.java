/*
 * Writes a display-cutout layout mode into the given window layout params.
 */
package popup;

import android.view.WindowManager;

public abstract class DisplayCutoutUtils {
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
