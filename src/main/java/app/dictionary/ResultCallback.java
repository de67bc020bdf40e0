/*
 * Result callback for requests: onSuccess carries an untyped payload, onFailure a message.
 */
package app.dictionary;

public interface ResultCallback {
    void onSuccess(Object data);

    void onFailure(String errMsg);
}
