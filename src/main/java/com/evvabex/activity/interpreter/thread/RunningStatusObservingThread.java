/*
 * Watchdog task: each run restarts the interpreter observer when EvvaBex reports that its
 * observing has timed out, then runs the interpreter's error status check whether or not a restart
 * happened.
 */
package com.evvabex.activity.interpreter.thread;

import android.content.Context;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.Logger;

public class RunningStatusObservingThread implements Runnable {

    private Context context;
    public RunningStatusObservingThread(Context context){
        this.context = context;
    }
    @Override
    public void run() {
        EvvaBex interpreter = EvvaBex.getInstance();
        boolean isObservingResponseTimeout = interpreter.getInterpreterObserver().isObservingResponseTimeout();

        if(isObservingResponseTimeout){
            Logger.d("running status observing find interper observing need restart ....");
            interpreter.getInterpreterObserver().restartObserving();
        }
        interpreter.errorStatusCheck(); // 检测翻译错误码
    }
}
