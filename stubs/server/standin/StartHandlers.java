/*
 * Stand-in server handlers for the calls the app makes at start (token, user info, configs).
 */
package standin;

final class StartHandlers {
    private StartHandlers() {
    }

    static void register() {
    }
}
