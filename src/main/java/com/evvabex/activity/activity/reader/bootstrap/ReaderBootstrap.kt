/*
 * Runs reader package upkeep in the background at app start: one IO coroutine cleans old versions,
 * seeds if needed, then starts an update check, with log lines before and after.
 */
package com.evvabex.activity.activity.reader.bootstrap

import android.content.Context
import com.evvabex.activity.activity.reader.pkg.ReaderPackageRepository
import com.evvabex.activity.utils.AgentLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 阅读器启动入口：应用启动时触发清理旧版 / 首次 seed / 检查更新。
 */
object ReaderBootstrap {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun onAppStart(context: Context) {
        // Only the application context is captured, since the coroutine can outlive the caller's
        // Activity.
        val appContext = context.applicationContext
        scope.launch {
            AgentLogger.logRedirect("bootstrap", "start")
            // 1) 清理旧版本
            ReaderPackageRepository.cleanupOldVersions(appContext)
            // 2) 首次 seed
            ReaderPackageRepository.ensureSeeded(appContext)
            // 3) 后台检查是否有更新
            ReaderPackageRepository.checkUpdateAsync(appContext)
            AgentLogger.logRedirect("bootstrap", "done")
        }
    }

}
