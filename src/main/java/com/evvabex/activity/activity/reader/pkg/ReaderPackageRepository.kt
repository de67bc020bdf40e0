/*
 * Keeps a reader resource package unpacked on local storage under filesDir/reader/pkg/<version>. A
 * package counts as usable only if it has reader.html or index.html and an extractor script.
 * ensureReady picks a directory in three steps: an already installed one, then a copy unpacked
 * from the bundled asset zip, then a blocking remote download. It pins the chosen directory in
 * lockedPackageDir, which currentPackageDir returns first while it exists. Every install unpacks
 * into a "<version>.tmp" sibling, validates it, then renames it over the target. Shared
 * preferences record the installed and previous version names, and seeding and downloading share
 * one Mutex.
 */
package com.evvabex.activity.activity.reader.pkg

import android.content.Context
import app.network.ApiClient
import app.network.ApiClient2
import app.network.Result
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.ZipUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * reader 资源包管理：
 *  - 离线 zip 种子：assets/reader/reader.zip → filesDir/reader/pkg/0.0.15/
 *  - 远程版本检查：拉 manifest → 下载 zip → 解压校验 → rename
 *  - 兜底：ensureReady 在无任何可用包时，顺序触发在线下载
 *
 * 包根目录：context.filesDir/reader/pkg/
 *   包解到 reader/pkg/<version>/ 下，<version> 为内置版本或 manifest 的 version
 */
object ReaderPackageRepository {

    private const val TAG = "ReaderPackageRepository"

    // 离线种子：assets/reader/reader.zip
    private const val BUNDLED_ASSET_ZIP = "reader/reader.zip"
    /**
     * Used as the seeded directory name and as the installed_version value written after seeding.
     */
    private const val BUNDLED_VERSION = "0.0.15"

    // 远程版本检查 manifest 地址
    private const val MANIFEST_URL =
        "https://cdn-web.app-vendor.example/flying-blade/formal/config/translate/reader-updater_5_8_0.json"
    private const val MANIFEST_URL_DEV =
        "https://cdn-web.app-vendor.example/flying-blade/develop/config/translate/reader-updater_5_8_0.json"

    /**
     * Relative to filesDir; every subdirectory here is named by a version, and cleanupOldVersions
     * deletes any that is not the installed or previous one.
     */
    private const val PKG_ROOT_DIR = "reader/pkg"
    private const val SETTING_JSON_NAME = "reader-setting.json"
    private const val SP_FILE = "reader_package"
    private const val KEY_INSTALLED_VERSION = "installed_version"
    private const val KEY_PREVIOUS_VERSION = "previous_version"

    /**
     * Serializes ensureSeeded and downloadAndInstallLocked; kotlinx Mutex is not reentrant, so
     * neither may call the other while holding it.
     */
    private val mutex = Mutex()
    @Volatile private var lockedPackageDir: File? = null

    /**
     * halo-extractor 脚本候选（按优先级）。
     */
    private val EXTRACTOR_CANDIDATES = listOf(
        "halo-extractor.js",
        "extractor/halo-extractor.js",
        "assets/halo-extractor.js",
        "assets/halo-extractor.0.0.1.js",
        "js/halo-extractor.js"
    )

    /** halo-preject 脚本候选（按优先级） */
    private val PREJECT_CANDIDATES = listOf(
        "halo-preject.js",
        "extractor/halo-preject.js",
        "assets/halo-preject.js",
        "js/halo-preject.js"
    )

    /** 已安装版本；未安装返回 null */
    internal fun installedVersion(context: Context): String? =
        context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            .getString(KEY_INSTALLED_VERSION, null)
            ?.takeIf { !it.isBlank() }

    /** 当前可用 pkg 目录：优先已锁定目录，否则校验已安装版本的目录；不可用返回 null */
    fun currentPackageDir(context: Context): File? {
        // A pinned directory is returned on existence alone, without re-checking its entry html or
        // extractor script.
        lockedPackageDir?.let { if (it.exists()) return it }
        val version = installedVersion(context)
        if (version != null && !version.isBlank()) {
            val dir = pkgDir(context, version)
            // All three checks must pass; for example, a recorded version whose directory was
            // deleted yields null, which makes ensureReady fall through to seeding.
            if (dir.exists() && hasEntryHtml(dir) && extractorScriptFile(dir) != null) return dir
        }
        return null
    }

    /**
     * 若无可用 pkg，从 assets/reader/reader.zip 解压到 reader/pkg/0.0.15/。
     * @return 可用 pkg 目录；失败返回 null
     */
    suspend fun ensureSeeded(context: Context): File? = mutex.withLock {
        val app = context.applicationContext
        // Re-checked inside the lock, so a second concurrent caller sees the package the first one
        // seeded instead of unpacking it again.
        val existing = currentPackageDir(app)
        if (existing != null) {
            AgentLogger.logRedirect("seed", "skip_existing ver=${existing.name}")
            return@withLock existing
        }
        return@withLock seedFromAsset(app)
    }

    /**
     * 确保存在一份可用 reader pkg：已装包直接用；否则从 reader/reader.zip 解压种子；
     * 仍不可用时阻塞下载。选中的目录会被锁定为当前目录。
     */
    suspend fun ensureReady(context: Context): File? {
        val app = context.applicationContext
        // Order matters: the installed package first, then the bundled seed, and only then the
        // network, so the network is used only when both local sources fail.
        currentPackageDir(app)?.let { dir ->
            lockedPackageDir = dir
            Logger.d(TAG, "ensureReady use existing dir=${dir.absolutePath}")
            AgentLogger.logRedirect("ensure_ready", "use_existing ver=${dir.name}")
            return dir
        }
        ensureSeeded(app)?.let { dir ->
            lockedPackageDir = dir
            Logger.d(TAG, "ensureReady use seeded dir=${dir.absolutePath}")
            AgentLogger.logRedirect("ensure_ready", "use_seeded ver=${dir.name}")
            return dir
        }
        // 无可用包：触发在线下载（兜底）
        Logger.d(TAG, "ensureReady seed unavailable, blocking download")
        AgentLogger.logRedirect("ensure_ready", "blocking_download")
        // Also returns true when the manifest version is already installed and valid, so success
        // here does not mean a new package arrived.
        val downloaded = downloadAndInstallLocked(app)
        if (!downloaded) {
            Logger.e(TAG, "ensureReady download failed")
            AgentLogger.logRedirect("ensure_ready", "download_failed")
            return null
        }
        // Re-resolved because the install recorded a new installed_version; if this is null, the
        // pin is cleared.
        val dir = currentPackageDir(app)
        lockedPackageDir = dir
        AgentLogger.logRedirect("ensure_ready", "download_ok ver=${dir?.name}")
        return dir
    }

    /** 检查更新并在需要时下载安装；失败仅记录日志 */
    suspend fun checkUpdateAsync(context: Context) {
        val app = context.applicationContext
        try {
            // Catches any exception thrown during download, unzip, verification or rename, so a
            // background update never propagates a failure to the caller.
            downloadAndInstallLocked(app)
        } catch (e: Exception) {
            Logger.e(TAG, "checkUpdateAsync failed err=${e.message}")
        }
    }

    /** 拉取远程 manifest；失败返回 null */
    internal fun fetchManifest(): ReaderPackageManifest? {
        return try {
            // execute() blocks the calling thread; downloadAndInstall calls this inside
            // Dispatchers.IO.
            val client = ApiClient.getInstance().client ?: return null
            val builder = okhttp3.Request.Builder().url(MANIFEST_URL).get().build()
            client.newCall(builder).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Logger.d(TAG, "fetchManifest http=${resp.code}")
                    return null
                }
                // A missing body becomes an empty string, which makes JSONObject throw; that is
                // caught below and returns null. version and url are required, while a missing
                // hash becomes empty and a missing size becomes 0, and both of those skip their
                // verification step.
                val json = org.json.JSONObject(resp.body?.string() ?: "")
                ReaderPackageManifest(
                    version = json.getString("version"),
                    url = json.getString("url"),
                    hash = json.optString("hash"),
                    size = json.optLong("size", 0L)
                )
            }
        } catch (e: Exception) {
            Logger.e(TAG, "fetchManifest err=${e.message}")
            null
        }
    }

    /** 清理 pkg 目录下旧版本（保留 installed & previous） */
    fun cleanupOldVersions(context: Context) {
        val app = context.applicationContext
        // The set may contain null; any directory whose name matches neither recorded version is
        // removed.
        val keep = setOf(installedVersion(app), previousVersion(app))
        val rootDir = File(app.filesDir, PKG_ROOT_DIR)
        if (!rootDir.exists()) return
        rootDir.listFiles()?.forEach { f ->
            val isTmp = f.isDirectory && f.name.endsWith(".tmp")
            val isZip = f.isFile && f.name.endsWith(".zip")
            // For example, with installed "b" and previous "a", the directories "a" and "b" stay,
            // while "c", "b.tmp" and a leftover "b.zip" or "0.0.15.bundle.zip" file are deleted.
            if ((isTmp || isZip) || (f.isDirectory && !keep.contains(f.name))) {
                Logger.d(TAG, "cleanupOldVersions remove=${f.name} deleted=${f.deleteRecursively()}")
            }
        }
    }

    /** 在给定 pkg 目录内找 extractor 脚本；先按候选列表，再按文件名模糊匹配 */
    fun extractorScriptFile(packageDir: File): File? {
        // Candidates are tried in list order, and the first that exists as a regular file wins.
        for (rel in EXTRACTOR_CANDIDATES) {
            val f = File(packageDir, rel)
            if (f.exists() && f.isFile) return f
        }
        // Fallback search walks top-down to depth 4 and takes the first .js file whose name
        // contains "extractor", ignoring case; null means the package is treated as invalid.
        return packageDir.walk()
            .maxDepth(4)
            .firstOrNull {
                it.isFile && it.extension.equals("js", true) && it.name.contains("extractor", true)
            }
    }

    /**
     * Same ordered candidate lookup for the preject script, but with no fallback search: it
     * returns null when none of the listed paths is a file.
     */
    fun prejectScriptFile(packageDir: File): File? {
        for (rel in PREJECT_CANDIDATES) {
            val f = File(packageDir, rel)
            if (f.exists() && f.isFile) return f
        }
        return null
    }

    /**
     * 从内置 reader/reader.zip 中读取 reader-setting.json；未找到或出错返回 null。
     */
    fun readBundledSettingJson(context: Context): String? {
        return try {
            val app = context.applicationContext
            // Streams the zip straight from assets without writing anything to disk.
            app.assets.open(BUNDLED_ASSET_ZIP).use { ins ->
                java.util.zip.ZipInputStream(ins).use { zin ->
                    var entry = zin.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // Only the base name is compared, so the settings file matches at any
                            // depth inside the zip, and the first match wins.
                            val name = entry.name.substringAfterLast('/')
                            if (name == SETTING_JSON_NAME) {
                                // Returning from inside both use blocks closes the entry stream
                                // and the asset stream.
                                return String(zin.readBytes(), Charsets.UTF_8)
                            }
                        }
                        zin.closeEntry()
                        entry = zin.nextEntry
                    }
                }
            }
            // Reached only after every entry has been scanned without a match.
            Logger.e(TAG, "readBundledSettingJson: reader-setting.json not found in bundle")
            null
        } catch (e: Exception) {
            Logger.e(TAG, "readBundledSettingJson err=${e.message}")
            null
        }
    }

    // ── 内部 ──

    private fun pkgDir(context: Context, version: String): File =
        File(File(context.filesDir, PKG_ROOT_DIR), version)

    /**
     * A blank stored value is treated as absent, the same way installedVersion treats it.
     */
    private fun previousVersion(context: Context): String? =
        context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            .getString(KEY_PREVIOUS_VERSION, null)
            ?.takeIf { !it.isBlank() }

    /**
     * 从 assets/reader/reader.zip 解压到 reader/pkg/0.0.15/，校验入口 html 与 extractor 脚本存在后写
     * installed_version。
     */
    private suspend fun seedFromAsset(context: Context): File? = withContext(Dispatchers.IO) {
        try {
            val rootDir = File(context.filesDir, PKG_ROOT_DIR)
            if (!rootDir.exists()) rootDir.mkdirs()
            val targetDir = File(rootDir, BUNDLED_VERSION)
            val tmpDir = File(rootDir, "${BUNDLED_VERSION}.tmp")
            // The asset is first copied to a real file because ZipUtils.unzip takes File
            // arguments; the temporary copy is deleted right after unzipping.
            val tmpZip = File(rootDir, "${BUNDLED_VERSION}.bundle.zip")

            // Leftovers from an interrupted earlier attempt are removed so the unzip starts from
            // an empty directory.
            if (tmpDir.exists()) tmpDir.deleteRecursively()
            if (tmpZip.exists()) tmpZip.delete()

            context.assets.open(BUNDLED_ASSET_ZIP).use { ins ->
                FileOutputStream(tmpZip).use { out -> ins.copyTo(out) }
            }
            val ok = ZipUtils.unzip(tmpZip, tmpDir)
            tmpZip.delete()
            if (!ok) {
                tmpDir.deleteRecursively()
                Logger.e(TAG, "seedFromAsset: unzip failed")
                AgentLogger.logRedirect("seed", "fail reason=unzip ver=$BUNDLED_VERSION")
                return@withContext null
            }
            // Uses the same validity rule as currentPackageDir, so a directory that passes here
            // will later be accepted there.
            if (!hasEntryHtml(tmpDir) || extractorScriptFile(tmpDir) == null) {
                tmpDir.deleteRecursively()
                Logger.e(TAG, "seedFromAsset: bundled pkg invalid (entry html / extractor missing)")
                AgentLogger.logRedirect("seed", "fail reason=invalid_pkg ver=$BUNDLED_VERSION")
                return@withContext null
            }

            // The old target is removed first because File.renameTo cannot replace an existing
            // non-empty directory.
            if (targetDir.exists()) targetDir.deleteRecursively()
            if (!tmpDir.renameTo(targetDir)) {
                tmpDir.deleteRecursively()
                Logger.e(TAG, "seedFromAsset: rename failed")
                AgentLogger.logRedirect("seed", "fail reason=rename ver=$BUNDLED_VERSION")
                return@withContext null
            }
            // Written only after the rename succeeds, so the preference never names a directory
            // that is missing. Seeding leaves previous_version untouched.
            context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_INSTALLED_VERSION, BUNDLED_VERSION)
                .apply()
            Logger.d(TAG, "seedFromAsset: seeded ver=$BUNDLED_VERSION dir=${targetDir.absolutePath}")
            AgentLogger.logRedirect("seed", "seeded ver=$BUNDLED_VERSION")
            targetDir
        } catch (e: Exception) {
            Logger.e(TAG, "seedFromAsset err=${e.message}")
            AgentLogger.logRedirect("seed", "fail reason=exception msg=${e.message}")
            null
        }
    }

    /** 拉 manifest；版本不同时下载、解压、校验并替换安装目录 */
    private suspend fun downloadAndInstall(context: Context): Boolean = withContext(Dispatchers.IO) {
        val manifest = fetchManifest()
        if (manifest == null) {
            Logger.d(TAG, "downloadAndInstall: manifest fetch failed")
            AgentLogger.logRedirect("update", "manifest_fail")
            return@withContext false
        }
        val installed = installedVersion(context)
        AgentLogger.logRedirect("update_check", "installed=$installed manifest=${manifest.version}")
        // Skips only when the versions match and the directory is still valid; a matching version
        // with a damaged directory is downloaded again.
        if (installed == manifest.version && currentPackageDir(context) != null) {
            Logger.d(TAG, "downloadAndInstall: version $installed up-to-date")
            AgentLogger.logRedirect("update", "up_to_date ver=$installed")
            return@withContext true
        }
        AgentLogger.logRedirect("update", "download_start ver=${manifest.version} from=$installed")
        val rootDir = File(context.filesDir, PKG_ROOT_DIR)
        if (!rootDir.exists()) rootDir.mkdirs()
        val targetDir = File(rootDir, manifest.version)
        val tmpDir = File(rootDir, "${manifest.version}.tmp")
        // Named "<version>.zip" in the package root, so an interrupted download is removed by
        // cleanupOldVersions.
        val zipFile = File(rootDir, "${manifest.version}.zip")

        if (zipFile.exists()) zipFile.delete()
        if (tmpDir.exists()) tmpDir.deleteRecursively()

        // Only Result.ResultError is treated as failure; any other result proceeds to
        // verification.
        val result = ApiClient2.getInstance().download(manifest.url, zipFile.absolutePath)
        if (result is Result.ResultError) {
            Logger.e(TAG, "downloadAndInstall: download err=${result.exception.message}")
            AgentLogger.logRedirect("update", "fail reason=download ver=${manifest.version} msg=${result.exception.message}")
            zipFile.delete()
            return@withContext false
        }
        Logger.d(
            TAG,
            "downloadAndInstall: zip ok ver=${manifest.version} hash=${manifest.hash} localSize=${zipFile.length()} manifestSize=${manifest.size}"
        )
        // Each check runs only when the manifest supplies its value: size 0 skips the length
        // check, and a blank hash skips the digest check.
        if ((manifest.size > 0L && zipFile.length() != manifest.size) ||
            (!manifest.hash.isNullOrBlank() && !hashMatches(zipFile, manifest.hash.trim()))
        ) {
            Logger.e(TAG, "downloadAndInstall: zip hash/size mismatch ver=${manifest.version}")
            AgentLogger.logRedirect("update", "fail reason=verify ver=${manifest.version}")
            zipFile.delete()
            return@withContext false
        }
        val unzipOk = ZipUtils.unzip(zipFile, tmpDir)
        // The zip is deleted whether or not unzip succeeded; only tmpDir survives.
        zipFile.delete()
        if (!unzipOk) {
            tmpDir.deleteRecursively()
            AgentLogger.logRedirect("update", "fail reason=unzip ver=${manifest.version}")
            return@withContext false
        }
        if (!hasEntryHtml(tmpDir)) {
            Logger.e(TAG, "downloadAndInstall: entry html (reader.html/index.html) missing in unzipped pkg")
            tmpDir.deleteRecursively()
            AgentLogger.logRedirect("update", "fail reason=no_entry_html ver=${manifest.version}")
            return@withContext false
        }
        val extractor = extractorScriptFile(tmpDir)
        if (extractor == null) {
            Logger.e(TAG, "downloadAndInstall: halo-extractor.js missing in unzipped pkg")
            tmpDir.deleteRecursively()
            AgentLogger.logRedirect("update", "fail reason=no_extractor ver=${manifest.version}")
            return@withContext false
        }
        Logger.d(TAG, "downloadAndInstall: extractor=${extractor.relativeTo(tmpDir).path}")

        // Removed before the rename for the same reason as in seedFromAsset.
        if (targetDir.exists()) targetDir.deleteRecursively()
        if (!tmpDir.renameTo(targetDir)) {
            Logger.e(TAG, "downloadAndInstall: rename failed")
            tmpDir.deleteRecursively()
            AgentLogger.logRedirect("update", "fail reason=rename ver=${manifest.version}")
            return@withContext false
        }
        // previous_version changes only when the old value differs. For example, going from 1.0 to
        // 1.1 stores previous 1.0 and installed 1.1, while reinstalling 1.1 over 1.1 keeps
        // previous unchanged.
        val prev = installedVersion(context)
        context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).edit().apply {
            if (prev != null && !prev.isBlank() && prev != manifest.version) {
                putString(KEY_PREVIOUS_VERSION, prev)
            }
            putString(KEY_INSTALLED_VERSION, manifest.version)
            apply()
        }
        Logger.d(TAG, "downloadAndInstall: installed ver=${manifest.version}")
        AgentLogger.logRedirect("update", "installed ver=${manifest.version} prev=$prev")
        true
    }

    private fun hashMatches(file: File, expected: String): Boolean {
        // The algorithm is picked from the hex length; for example, a 64-character hash is checked
        // with SHA-256. Any other length returns false, which fails verification.
        val algo = when (expected.length) {
            32 -> "MD5"
            40 -> "SHA-1"
            64 -> "SHA-256"
            128 -> "SHA-512"
            else -> return false
        }
        val md = java.security.MessageDigest.getInstance(algo)
        file.inputStream().use { ins ->
            val buf = ByteArray(8192)
            // Reads in 8 KiB chunks so a large zip is never held in memory at once.
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Produces lowercase two-digit hex; the comparison ignores case, so an uppercase manifest
        // hash still matches.
        val actual = md.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expected, ignoreCase = true)
    }

    /**
     * Every download path goes through this wrapper, so a download never overlaps with seeding.
     */
    private suspend fun downloadAndInstallLocked(context: Context): Boolean =
        mutex.withLock { downloadAndInstall(context) }

    /**
     * Either file name is enough; only its existence at the top level of dir is checked.
     */
    internal fun hasEntryHtml(dir: File): Boolean =
        File(dir, "reader.html").exists() || File(dir, "index.html").exists()
}
