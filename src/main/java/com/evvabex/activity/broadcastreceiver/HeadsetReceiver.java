/*
 * Moves the interpreter between simultaneous and alternate modes as headsets connect and
 * disconnect. It does this for wired plug events, Bluetooth headset connection changes and the
 * audio-becoming-noisy broadcast. Each change is stored in headsetState and reported to EvvaBex's
 * listener as a mode/headset pair. Bluetooth SCO is started or stopped through SdkUtil.
 */
package com.evvabex.activity.broadcastreceiver;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.Logger;

public class HeadsetReceiver extends BroadcastReceiver {
    /**
     * Holds the last value set by onReceive or setHeadsetState; it begins as HEADSET_OUT.
     */
    private int headsetState = AppConstant.HEADSET_OUT;

    public int getHeadsetState() {
        return headsetState;
    }

    public void setHeadsetState(int headsetState) {
        this.headsetState = headsetState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d("HeadsetReceiver :" + action);
        EvvaBex mInterpreter = EvvaBex.getInstance();
        // With no interpreter or listener the event is dropped entirely, so headsetState is not
        // updated either.
        if (mInterpreter == null || mInterpreter.getInterpreterListener() == null) {
            return;
        }
        // This broadcast comes when audio output is about to leave the headphones, and it is
        // handled exactly like an unplug.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            Logger.d("headset out");
            mInterpreter.setInterpreterMode(AppConstant.INTERPRETER_ALTERNATE);
            headsetState = AppConstant.HEADSET_OUT;
            mInterpreter.getInterpreterListener().onInterpreterStatus(AppConstant.INTERPRETER_ALTERNATE, AppConstant.HEADSET_OUT);
            SdkUtil.stopBluetoothScoOn(context);
            return;
        }
        if (Intent.ACTION_HEADSET_PLUG.equals(action) ||
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Both actions are reduced to 1 or 0: a wired plug uses its "state" extra, while
            // Bluetooth gives 1 only for STATE_CONNECTED, so connecting or disconnecting counts as
            // 0.
            int state = Intent.ACTION_HEADSET_PLUG.equals(action) ? intent.getIntExtra("state", 0)
                    : (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    == BluetoothProfile.STATE_CONNECTED ? 1 : 0);
            Logger.d("headset in:" + state);
            if (state == 0) {
                // Pulling a wired headset while a Bluetooth headset is still connected does not
                // drop to alternate mode.
                if (!SdkUtil.isBlueToothHeadsetConnected()) {
                    mInterpreter.setInterpreterMode(AppConstant.INTERPRETER_ALTERNATE);
                    headsetState = AppConstant.HEADSET_OUT;
                    mInterpreter.getInterpreterListener().onInterpreterStatus(AppConstant.INTERPRETER_ALTERNATE, AppConstant.HEADSET_OUT);
                    SdkUtil.stopBluetoothScoOn(context);
                    return;
                }

                // With Bluetooth still connected, SCO is restarted only while recognition runs;
                // otherwise the event changes nothing.
                if (mInterpreter.isAsrIsStart()) {
                    SdkUtil.startBluetoothScoOn(context);
                    return;
                }
            } else {
                // Any connection selects simultaneous mode, and headsetState records whether it
                // was wired or Bluetooth.
                mInterpreter.setInterpreterMode(AppConstant.INTERPRETER_SIMULTANEOUS);
                if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    headsetState = AppConstant.HEADSET_PLUGIN;
                    mInterpreter.getInterpreterListener().onInterpreterStatus(AppConstant.INTERPRETER_SIMULTANEOUS, AppConstant.HEADSET_PLUGIN);
                } else {
                    headsetState = AppConstant.BLUETOOTH_HEADSET_PLUGIN;
                    mInterpreter.getInterpreterListener().onInterpreterStatus(AppConstant.INTERPRETER_SIMULTANEOUS, AppConstant.BLUETOOTH_HEADSET_PLUGIN);
                }
            }
        }
    }
}
