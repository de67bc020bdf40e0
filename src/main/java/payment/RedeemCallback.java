/*
 * Gets redeem precheck results: empty on success, otherwise the server message.
 */
package payment;

public interface RedeemCallback {
    void onResult(String mesg);
}
