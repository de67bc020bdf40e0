/*
 * Drives a periodic check of whether the interpreter is still responding. The constructor reads
 * the period, wait time, status period and initial delay from AppSettings and builds one
 * ObservingThread, which startInterpreterObserving runs on a fresh single-thread scheduled
 * executor. isObservingResponseTimeout compares the thread's live timestamp with the current time.
 * stopInterpreterObserving shuts the executor down and zeroes that timestamp, so no timeout is
 * reported while stopped. restartObserving runs stop then start on a background task and waits for
 * it.
 */
package com.evvabex.activity.interpreter.Listener;

import android.content.Context;
import android.os.AsyncTask;

import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.thread.ObservingThread;
import com.evvabex.activity.utils.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class InterpreterObserver {

    private Context context;
    private InterpreterListener interpreterListener;
    //扫描线程启动 时间/毫秒
    private long initDelay = 3*1000;
    //扫描线程扫描 周期/毫秒
    private long period = 70;
    // 响应超时检测时间/毫秒
    private long largestWaittime = 2*1000;

    //翻译观察线程
    private ScheduledExecutorService scheduleTransObserver = null;
    //服务状态观察线程
    private ScheduledExecutorService scheduleRunningStatusObserver = null;
    //运行状态观察线程
    private ScheduledExecutorService runningStatusObserver = null;
    //服务状态 扫描周期/毫秒
    private long runningStatusPeriod = 10*1000;

    ObservingThread observingThread = null;
    public ObservingThread getObservingThread() {
        return observingThread;
    }

    public void setObservingThread(ObservingThread observingThread) {
        this.observingThread = observingThread;
    }

    /**
     * The AppSettings values replace the field defaults, so period and largestWaittime must be
     * read before the ObservingThread below is built with them.
     */
    public InterpreterObserver(Context context, InterpreterListener interpreterListener){
        this.period = AppSettings.getLong("observer_period");
        this.largestWaittime = AppSettings.getLong("observer_largest_waitingtime");
        this.runningStatusPeriod = AppSettings.getLong("observer_runningstatus_period");
        this.initDelay = AppSettings.getLong("observer_initdelay");
        this.context = context;
        this.interpreterListener = interpreterListener;

        //实例化一个对象扫描对象
        observingThread = new ObservingThread(period, largestWaittime);

    }

    /**
     * 启动定时器
     */
    public void startInterpreterObserving() {
        //新建一个定时器（单线程）
        scheduleTransObserver = Executors.newSingleThreadScheduledExecutor();

        //启动定时任务，首次执行，初始化延时initDelay毫秒
        //每隔Period毫秒尝试执行一次该thread对象。
        scheduleTransObserver.scheduleAtFixedRate(observingThread, initDelay, period, TimeUnit.MILLISECONDS);

    }

    /**
     * shutdownNow interrupts a running scan, and a shut-down executor cannot be reused, which is
     * why start always creates a new one.
     */
    public void stopInterpreterObserving(){
        //尝试停止定时器内所有活动和等待的任务
        if(scheduleTransObserver != null){
            scheduleTransObserver.shutdownNow();
        }

        scheduleRunningStatusObserver = null;
        scheduleTransObserver = null;
        observingThread.setLiveTimestamp(0);
    }

    public void stopStatusObserving(){
        if(scheduleRunningStatusObserver != null){
            scheduleRunningStatusObserver.shutdownNow();
        }
        scheduleRunningStatusObserver = null;
    }

    /**
     * The timeout uses the observer_timeout setting, not largestWaittime: with a timeout of 2000
     * and a timestamp 2500 ms old, elapse 2500 >= 2000 returns true; a timestamp of 0 (never set,
     * or reset by stop) always yields false.
     */
    public boolean isObservingResponseTimeout(){

        long elapse = System.currentTimeMillis()- observingThread.getLiveTimestamp();
        if(elapse >= AppSettings.getDouble("observer_timeout") && observingThread.getLiveTimestamp() != 0){
            Logger.d("[observer] response is timeout - "+ elapse);
            return true;
        }else{
            return false;
        }
    }

    /**
     * get() blocks the caller until the background restart finishes; on an exception the task is
     * cancelled and the error logged.
     */
    public void restartObserving(){
        Logger.d("[observer] restarting...");
        AsyncTask asyncTask = new RestartTask().execute();

        try {
            asyncTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            asyncTask.cancel(true);
            Logger.e("[observer] restart observing error:"+e.getMessage());
        }
    }

    private class RestartTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            stopInterpreterObserving();
            startInterpreterObserving();
            return null;
        }
    }

}
