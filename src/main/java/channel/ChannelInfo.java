/*
 * Holds two channel strings and a map of extra values, all set once in the constructor and read
 * through getters.
 */
package channel;

import java.util.Map;

/** The install channel of the app: primary and secondary channel names and extra values. */
public class ChannelInfo {
    private final String primary;
    private final String secondary;
    private final Map<String, String> extras;

    public ChannelInfo(String primary, String secondary, Map<String, String> extras) {
        this.primary = primary;
        this.secondary = secondary;
        // The map is kept as the reference passed in, so later changes made through that reference
        // are visible through getExtras.
        this.extras = extras;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
