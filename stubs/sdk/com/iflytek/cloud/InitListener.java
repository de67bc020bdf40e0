/*
 * Stand-in for the iFlytek MSC SDK (com.iflytek.cloud; shipped as Msc.jar, not on Maven Central):
 * engine initialisation result, 0 = success.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
