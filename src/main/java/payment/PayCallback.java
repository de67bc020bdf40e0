/*
 * WeixinPayer only ever calls onFailure on this callback.
 */
package payment;

/** Outcome of a payment or a points exchange. */
public interface PayCallback {
    void onSuccess();

    void onFailure();
}
