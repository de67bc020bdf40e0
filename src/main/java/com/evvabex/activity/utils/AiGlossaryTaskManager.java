/*
 * Keeps the state of one pending AI glossary generation in preferences: a trimmed generate id, a
 * glossary id and a web URL. Each is read back as null when absent, blank or not a string. Storing
 * a task id also broadcasts a started event to this app's own package, while the completed and
 * failed broadcasts are sent by callers, and the failed one also drops the stored glossary id.
 * resumeGenerateService starts the status service only while a task id is stored. A volatile
 * in-memory flag, logged on each change, records whether interception is enabled.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.content.Intent;

import com.evvabex.activity.service.AIGlossaryGenerateStatusService;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.core.AppInitializer;

public final class AiGlossaryTaskManager {

    public static final AiGlossaryTaskManager INSTANCE = new AiGlossaryTaskManager();
    public static final int MAX_PENDING = 8;
    /**
     * Volatile, so a write from any thread is seen by later reads. It is not persisted and starts
     * as false in each process.
     */
    private static volatile boolean interceptEnabled;

    private AiGlossaryTaskManager() {
    }

    public static final void setInterceptEnabled(boolean interceptEnabled) {
        AiGlossaryTaskManager.interceptEnabled = interceptEnabled;
        Map params = MapsKt.mapOf(TuplesKt.to("enableIntercept", interceptEnabled));
        AgentLogger.INSTANCE.log("set ai glossary top banner intercept", params);
    }

    public static final boolean isInterceptEnabled() {
        return interceptEnabled;
    }

    public static final void setPendingTask(String dictGenerateId) {
        Intrinsics.checkNotNullParameter(dictGenerateId, "dictGenerateId");
        // Surrounding whitespace is removed before storing. An id made only of spaces clears the
        // pending task instead: for example, "  " trims to "" and calls clearPendingTask.
        String trimmed = StringsKt.trim(dictGenerateId).toString();
        if (trimmed.length() == 0) {
            clearPendingTask();
        } else {
            PreferenceHelper.put(AppInitializer.getContext(), "pending_ai_glossary_dict_generate_id", trimmed);
            Context context = AppInitializer.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            // The broadcast carries the id exactly as passed, while the stored copy is the trimmed
            // one.
            sendStartedBroadcast(context, dictGenerateId);
            Map params = MapsKt.mapOf(TuplesKt.to("dictGenerateId", trimmed));
            AgentLogger.INSTANCE.log("set pending ai glossary task", params);
        }
    }

    public static final void setPendingGlossaryId(String glossaryId) {
        // A null or blank id clears the stored glossary id rather than storing an empty value.
        if (glossaryId != null && !StringsKt.isBlank(glossaryId)) {
            PreferenceHelper.put(AppInitializer.getContext(), "pending_ai_glossary_glossary_id", StringsKt.trim(glossaryId).toString());
            Map params = MapsKt.mapOf(TuplesKt.to("glossaryId", StringsKt.trim(glossaryId).toString()));
            AgentLogger.INSTANCE.log("set pending ai glossary glossary id", params);
        } else {
            clearPendingGlossaryId();
        }
    }

    /**
     * A failed result, or a null or blank id, clears the pending task. A success with an id stores
     * it and broadcasts the start.
     */
    public static final void updatePendingTask(boolean success, String dictGenerateId) {
        if (success && dictGenerateId != null && !StringsKt.isBlank(dictGenerateId)) {
            setPendingTask(dictGenerateId);
        } else {
            clearPendingTask();
        }
    }

    public static final void clearPendingTask() {
        PreferenceHelper.remove(AppInitializer.getContext(), "pending_ai_glossary_dict_generate_id");
        AgentLogger.INSTANCE.log("clear pending ai glossary task", (String) null);
    }

    public static final void clearPendingGlossaryId() {
        PreferenceHelper.remove(AppInitializer.getContext(), "pending_ai_glossary_glossary_id");
        AgentLogger.INSTANCE.log("clear pending ai glossary glossary id", (String) null);
    }

    public static final String getPendingTaskId() {
        // The default "" together with the instanceof check maps a missing key, a non-string value
        // and a blank string all to null.
        Object stored = PreferenceHelper.get(AppInitializer.getContext(), "pending_ai_glossary_dict_generate_id", "");
        stored = stored instanceof String ? stored : null;
        String value = stored != null ? (String) stored : "";
        return !StringsKt.isBlank(value) ? value : null;
    }

    public static final String getPendingGlossaryId() {
        Object stored = PreferenceHelper.get(AppInitializer.getContext(), "pending_ai_glossary_glossary_id", "");
        stored = stored instanceof String ? stored : null;
        String value = stored != null ? (String) stored : "";
        return !StringsKt.isBlank(value) ? value : null;
    }

    /**
     * This class only reads this key and never writes it, so the result is null unless other code
     * stores a URL.
     */
    public static final String getPendingWebUrl() {
        Object stored = PreferenceHelper.get(AppInitializer.getContext(), "pending_ai_glossary_web_url", "");
        stored = stored instanceof String ? stored : null;
        String value = stored != null ? (String) stored : "";
        return !StringsKt.isBlank(value) ? value : null;
    }

    /**
     * True exactly when getPendingTaskId returns an id.
     */
    public static final boolean hasPendingTask() {
        String value = getPendingTaskId();
        return value != null && !StringsKt.isBlank(value);
    }

    public static final void sendStartedBroadcast(Context context, String dictGenerateId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(dictGenerateId, "dictGenerateId");
        Intent intent = new Intent("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_STARTED");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_dict_generate_id", dictGenerateId);
        context.sendBroadcast(intent);
    }

    public static final void sendCompletedBroadcast(Context context, String dictGenerateId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(dictGenerateId, "dictGenerateId");
        Intent intent = new Intent("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_dict_generate_id", dictGenerateId);
        context.sendBroadcast(intent);
    }

    public static final void sendFailedBroadcast(Context context, String dictGenerateId, String status) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(dictGenerateId, "dictGenerateId");
        // The failed path clears the stored glossary id but leaves the pending task id in place.
        clearPendingGlossaryId();
        Intent intent = new Intent("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_dict_generate_id", dictGenerateId);
        intent.putExtra("extra_status", status);
        context.sendBroadcast(intent);
    }

    public static final void resumeGenerateService(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // With no stored task id this returns without starting anything. Otherwise the status
        // service is started through the application context.
        if (!hasPendingTask()) {
            return;
        } else {
            Context appContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
            AIGlossaryGenerateStatusService.Companion.start(appContext);
        }
    }
}
