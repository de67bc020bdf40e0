/*
 * Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk; not on Maven Central): result of a note share.
 */
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String noteId);

    void onError(String noteId, int errorCode, String errorMessage, Throwable throwable);
}
