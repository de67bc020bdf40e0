/*
 * Loads the two scripts from the reader package directory and keeps their text in memory. Both
 * public loaders share one mutex-guarded path. It makes sure the package is ready, picks the file,
 * and reuses the cached text if the file's modification time still matches. Otherwise it reads the
 * file on the IO dispatcher and stores the result. The required flag only changes the log level
 * when a file is missing.
 */
package com.evvabex.activity.activity.reader.extractor

import android.content.Context
import com.evvabex.activity.activity.reader.pkg.ReaderPackageRepository
import com.evvabex.activity.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ExtractorScriptRepository {
    private const val TAG = "ExtractorScriptRepo"
    private val mutex = Mutex()
    /**
     * Keyed by absolute path, so each script file has its own entry; load only touches it while
     * holding mutex.
     */
    private val cached = mutableMapOf<String, CachedScript>()

    private data class CachedScript(val modified: Long, val content: String)

    suspend fun loadScript(context: Context): String? {
        return load(context, required = true) { packageDir ->
            ReaderPackageRepository.extractorScriptFile(packageDir)
        }
    }

    suspend fun loadPrejectScript(context: Context): String? {
        return load(context, required = false) { packageDir ->
            ReaderPackageRepository.prejectScriptFile(packageDir)
        }
    }

    fun invalidate() {
        cached.clear()
    }

    /**
     * The lock is held for the whole call, so two concurrent loads of an unchanged file read it
     * only once: the second caller waits, then finds the fresh cache entry.
     */
    private suspend fun load(
        context: Context,
        required: Boolean,
        select: (File) -> File?
    ): String? = mutex.withLock {
        val packageDir = ReaderPackageRepository.ensureReady(context.applicationContext)
            ?: run {
                Logger.e(TAG, "load: reader package not ready")
                return null
            }
        val scriptFile = select(packageDir) ?: run {
            if (required) {
                Logger.e(TAG, "load: script missing in ${packageDir.absolutePath}")
            } else {
                Logger.d(TAG, "load: optional script missing in ${packageDir.absolutePath}")
            }
            return null
        }
        // Cache entries are keyed by path and reused while the file's modification time is unchanged
        val key = scriptFile.absolutePath
        val modified = scriptFile.lastModified()
        cached[key]?.let { cachedScript ->
            if (cachedScript.modified == modified) {
                return cachedScript.content
            }
        }
        // A failed read returns null and leaves any older cache entry for this path untouched.
        val content = readScript(scriptFile) ?: return null
        cached[key] = CachedScript(modified, content)
        Logger.d(TAG, "load: file=$key size=${content.length}")
        content
    }

    private suspend fun readScript(scriptFile: File): String? {
        return withContext(Dispatchers.IO) {
            try {
                scriptFile.readText(Charsets.UTF_8)
            } catch (e: Exception) {
                Logger.e(TAG, "readScript err=${e.message} file=${scriptFile.absolutePath}")
                return@withContext null
            }
        }
    }
}
