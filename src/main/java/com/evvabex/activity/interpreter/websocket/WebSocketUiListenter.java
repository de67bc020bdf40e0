/*
 * Receives a socket's text messages and its close code and reason.
 */
package com.evvabex.activity.interpreter.websocket;

public interface WebSocketUiListenter {

    void onMessage(String text);

    void onClosed(int code, String reason);
}
