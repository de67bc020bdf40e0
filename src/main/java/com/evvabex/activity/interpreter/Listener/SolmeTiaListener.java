/*
 * Callback receiving either a Doc result or a CError from the SolmeTia step.
 */
package com.evvabex.activity.interpreter.Listener;

import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.session.Doc;

public interface SolmeTiaListener {

    public void onSolmeTiaResult(Doc doc);
    void onError(CError error);

}
