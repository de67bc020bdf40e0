/*
 * Polls the backend for the status of the glossary generation task that AiGlossaryTaskManager
 * reports as pending, and stops itself once that task is settled. The companion start starts the
 * service only when no instance is running and a task id exists. onStartCommand runs one poll
 * coroutine on an IO scope. Each pass reads the id again, so a cleared task ends polling on the
 * next round. handleResponse broadcasts completion or failure and then stops the service.
 */
package com.evvabex.activity.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.api.GlossaryApi
import app.network.Result
import com.evvabex.activity.model.AIGlossaryGenerateResponse
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * AI 词典生成状态轮询服务：
 * - 每 5s 查询一次当前待处理任务的生成状态；
 * - 接口返回成功/失败后立即广播给 UI 层（Manager 负责横幅）并停止服务；
 * - 无待处理任务时停止服务。
 */
class AIGlossaryGenerateStatusService : Service() {

    companion object {
        /**
         * These statuses, and an empty status, keep polling going. Any other non-empty status that
         * is not in the success list ends the task as a failure.
         */
        private val PENDING_STATUSES = setOf("pending", "processing", "running", "queued", "in_progress")
        private val SUCCESS_STATUSES = setOf("success", "done", "finished", "completed")
        private val FAILURE_STATUSES = setOf("failed", "error", "canceled", "cancelled")
        /**
         * Set in onCreate and cleared in onDestroy, so start skips startService while an instance
         * is alive.
         */
        @Volatile
        private var isRunning = false

        fun start(context: Context) {
            if (isRunning) return
            if (!AiGlossaryTaskManager.hasPendingTask()) return
            context.startService(Intent(context, AIGlossaryGenerateStatusService::class.java))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repository = GlossaryApi()
    private var pollJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        AgentLogger.logEvent("AIGlossaryStatusService onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        pollJob?.cancel()
        scope.cancel()
        AgentLogger.logEvent("AIGlossaryStatusService onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start command while the loop runs does not launch a second poller.
        if (pollJob?.isActive == true) return START_STICKY
        pollJob = scope.launch {
            pollLoop()
        }
        return START_STICKY
    }

    private suspend fun pollLoop() {
        // onDestroy cancels the scope, which ends this loop. The pending delay also throws on
        // cancellation, so the loop exits during its wait.
        while (scope.isActive) {
            val currentId = AiGlossaryTaskManager.getPendingTaskId()
            if (currentId.isNullOrBlank()) {
                // 无任务后立即停止服务，避免空轮询
                stopSelfSafely()
                return
            }
            // An error is only logged. The same id is queried again after the next 5 s wait, with
            // no retry limit.
            when (val result = repository.fetchGenerateStatus(currentId)) {
                is Result.ResultSuccess -> handleResponse(result.data as AIGlossaryGenerateResponse, currentId)
                is Result.ResultError -> {
                    AgentLogger.logMessage(
                        "AIGlossaryStatusService query status failed",
                        mapOf("dictGenerateId" to currentId, "msg" to result.exception.message)
                    )
                }
            }
            delay(5_000)
        }
    }

    private fun handleResponse(response: AIGlossaryGenerateResponse, dictGenerateId: String) {
        // A missing data block or status gives "". For example, " Completed " becomes "completed".
        val status = response.data?.status?.trim()?.lowercase(Locale.US).orEmpty()
        val hasDict = !response.data?.dict.isNullOrEmpty()
        // A non-empty dict counts as success even if the status says "failed", because this branch
        // is checked first.
        val isSuccess = hasDict || status in SUCCESS_STATUSES
        val isFailure = status in FAILURE_STATUSES
        val pending = status in PENDING_STATUSES || status.isEmpty()
        if (isSuccess) {
            AiGlossaryTaskManager.sendCompletedBroadcast(applicationContext, dictGenerateId)
            AgentLogger.logMessage(
                "AIGlossaryStatusService completed",
                mapOf("dictGenerateId" to dictGenerateId, "status" to status)
            )
            stopSelfSafely()
            return
        }
        // A status such as "timeout" is in no list, so it is neither success nor pending. It is
        // broadcast as a failure carrying that raw status.
        if (isFailure || (!pending && status.isNotEmpty())) {
            AiGlossaryTaskManager.sendFailedBroadcast(applicationContext, dictGenerateId, status)
            AgentLogger.logMessage(
                "AIGlossaryStatusService ended",
                mapOf("dictGenerateId" to dictGenerateId, "status" to status)
            )
            stopSelfSafely()
        }
    }

    /**
     * Any exception thrown by stopSelf is ignored here.
     */
    private fun stopSelfSafely() {
        try {
            stopSelf()
        } catch (_: Exception) {
        }
    }
}
