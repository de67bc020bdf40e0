/*
 * Stores web-clipped works and their chapters through LitePal, keyed by workId and by the pair
 * workId and chapterId. upsertWork and updateChapter both lock on this object. Each loads the
 * first matching row or builds a new one, applies the given values and saves it.
 * launchIntegrityCheck starts one background pass that merges rows sharing a key into the
 * lowest-id row, deletes the other copies, and then creates partial unique indexes.
 * integrityScheduled and integrityChecked are shared between callers and that background job. A
 * failed pass clears integrityScheduled so a later call can retry. findWorkId maps a chapter id
 * and host back to its workId.
 */
package com.evvabex.activity.utils

import android.database.sqlite.SQLiteDatabase
import com.evvabex.activity.model.WebChapterBean
import com.evvabex.activity.model.WebWorkBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.litepal.crud.DataSupport
import org.litepal.tablemanager.Connector

/**
 * 网页剪藏数据仓库。
 * 职责：统一管理作品和章节的创建/合并策略，提供便捷的 upsert/find/update 封装。
 */
object WebClipDataStore {

    private const val TAG = "WebClipDataStore"
    /**
     * hasUniqueIndexes looks these names up in sqlite_master, so renaming either one makes the
     * merge and index creation run again.
     */
    private const val IDX_WORK = "idx_webworkbean_workid_unique"
    private const val IDX_CHAPTER = "idx_webchapterbean_work_chapter_unique"

    /**
     * Set before the background job starts and cleared only when that job fails, so at most one
     * check is pending or running at a time.
     */
    @Volatile
    private var integrityScheduled = false
    /**
     * Set only once both indexes are known to exist; after that ensureIntegrity returns true
     * immediately.
     */
    @Volatile
    private var integrityChecked = false
    /**
     * SupervisorJob keeps a failed launch from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 确保作品与章节表存在唯一索引；若不存在则先合并重复数据再创建索引。
     */
    private fun ensureIntegrity(): Boolean {
        if (integrityChecked) return true

        return try {
            val db = Connector.getDatabase()
            // With both indexes present, no duplicate non-empty keys can exist, so merging is
            // skipped.
            if (hasUniqueIndexes(db)) {
                integrityChecked = true
                Logger.d(TAG, "ensureIntegrity skip: unique indexes already exist")
                return true
            }

            // Merging must come first because CREATE UNIQUE INDEX fails while duplicates remain,
            // and the catch below would then return false.
            val removedWorks = mergeDuplicateWorks()
            val removedChapters = mergeDuplicateChapters()
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS $IDX_WORK ON webworkbean(workid) WHERE workid IS NOT NULL AND workid <> ''"
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS $IDX_CHAPTER ON webchapterbean(workid, chapterid) WHERE workid IS NOT NULL AND workid <> '' AND chapterid IS NOT NULL AND chapterid <> ''"
            )
            integrityChecked = true
            Logger.d(TAG, "ensureIntegrity done removedWorks=$removedWorks removedChapters=$removedChapters")
            true
        } catch (t: Exception) {
            Logger.e(TAG, "ensureIntegrity err=${t.message}")
            false
        }
    }

    /**
     * Orders chapters by score, ascending, so maxWithOrNull picks the highest-scoring copy.
     */
    private class ChapterScoreComparator : Comparator<WebChapterBean> {
        override fun compare(o1: WebChapterBean, o2: WebChapterBean): Int {
            val score1 = computeChapterScore(o1)
            val score2 = computeChapterScore(o2)
            return score1.compareTo(score2)
        }
    }

    private class ChapterTieBreakComparator(
        private val comparator: Comparator<WebChapterBean>
    ) : Comparator<WebChapterBean> {
        override fun compare(o1: WebChapterBean, o2: WebChapterBean): Int {
            val primary = comparator.compare(o1, o2)
            if (primary != 0) {
                return primary
            }
            // On equal primary order, a lower id counts as greater, so maxWithOrNull picks the
            // lowest id on a tie.
            return o2.id.compareTo(o1.id)
        }
    }

    private class WorkCreateTimeComparator : Comparator<WebWorkBean> {
        override fun compare(o1: WebWorkBean, o2: WebWorkBean): Int {
            // Reversed order, so a newer createTime sorts first.
            return o2.createTime.compareTo(o1.createTime)
        }
    }

    private class WorkTieBreakComparator(
        private val comparator: Comparator<WebWorkBean>
    ) : Comparator<WebWorkBean> {
        override fun compare(o1: WebWorkBean, o2: WebWorkBean): Int {
            val primary = comparator.compare(o1, o2)
            if (primary != 0) {
                return primary
            }
            // On equal createTime, the higher id sorts first.
            return o2.id.compareTo(o1.id)
        }
    }

    /**
     * successOffline's 100 outweighs all the other points combined (67). Example: offline plus
     * localPath plus url scores 65, which beats url plus title at 7.
     */
    private fun computeChapterScore(bean: WebChapterBean): Int {
        var score = 0
        if (bean.successOffline) score += 100
        if (bean.offline) score += 50
        if (!bean.localPath.isNullOrBlank()) score += 10
        if (!bean.url.isNullOrBlank()) score += 5
        if (!bean.title.isNullOrBlank()) score += 2
        return score
    }

    private fun hasUniqueIndexes(db: SQLiteDatabase): Boolean {
        return try {
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='index' AND name IN (?, ?)",
                arrayOf(IDX_WORK, IDX_CHAPTER)
            ).use { cursor ->
                cursor.count >= 2
            }
        } catch (e: Exception) {
            Logger.e(TAG, "uniqueIndexesExist err=${e.message}")
            false
        }
    }

    /**
     * Returns how many work rows were deleted.
     */
    private fun mergeDuplicateWorks(): Int {
        var removed = 0
        queryDuplicateWorkIds().forEach { workId ->
            val db = Connector.getDatabase()
            db.beginTransaction()
            try {
                val works = DataSupport.where("workId = ?", workId).find(WebWorkBean::class.java)
                // Copies may already be gone since the grouping query ran; commit the empty
                // transaction and move on.
                if (works.size <= 1) {
                    db.setTransactionSuccessful()
                    return@forEach
                }
                // The lowest-id row is kept and receives the merged values.
                val primary = works.minByOrNull { it.id } ?: return@forEach
                val sorted = works.sortedWith(WorkTieBreakComparator(WorkCreateTimeComparator()))

                // Each text field takes the first non-blank value in newest-first order, otherwise
                // keeping its own. Example: a row with createTime 200 and a blank title, plus a
                // row with createTime 100 and title "A", gives "A".
                primary.title = sorted.firstNotNullOfOrNull { it.title?.takeIf { title -> title.isNotBlank() } } ?: primary.title
                primary.url = sorted.firstNotNullOfOrNull { it.url?.takeIf { value -> value.isNotBlank() } } ?: primary.url
                primary.author = sorted.firstNotNullOfOrNull { it.author?.takeIf { value -> value.isNotBlank() } } ?: primary.author
                primary.host = sorted.firstNotNullOfOrNull { it.host?.takeIf { value -> value.isNotBlank() } } ?: primary.host
                // Both timestamps take the maximum across all copies.
                primary.createTime = works.maxOf { it.createTime }
                primary.chaptersUpdateTime = works.maxOf { it.chaptersUpdateTime }

                primary.save()

                // deleteAll returns the number of affected rows, which is added to removed.
                works.filter { it.id != primary.id }.forEach { duplicate ->
                    removed += DataSupport.deleteAll(
                        WebWorkBean::class.java,
                        "id = ?",
                        duplicate.id.toString()
                    )
                }

                Logger.d(TAG, "mergeDuplicateWorks workId=$workId kept=${primary.id} removed=${works.size - 1}")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return removed
    }

    /**
     * Returns how many chapter rows were deleted; same per-key transaction pattern as
     * mergeDuplicateWorks.
     */
    private fun mergeDuplicateChapters(): Int {
        var removed = 0
        queryDuplicateChapterKeys().forEach { (workId, chapterId) ->
            val db = Connector.getDatabase()
            db.beginTransaction()
            try {
                val items = DataSupport.where("workId = ? and chapterId = ?", workId, chapterId)
                    .find(WebChapterBean::class.java)
                if (items.size <= 1) {
                    db.setTransactionSuccessful()
                    return@forEach
                }

                val primary = items.minByOrNull { it.id } ?: return@forEach
                // preferred is the highest-scoring copy; on a tied score it is the lowest id,
                // which is primary itself.
                val preferred = items.maxWithOrNull(ChapterTieBreakComparator(ChapterScoreComparator())) ?: primary

                // preferred's value is used whenever it is non-null, even when blank. Only a null
                // falls back to the first non-blank value in the order the query returned.
                primary.title = preferred.title ?: items.firstNotNullOfOrNull { it.title?.takeIf { title -> title.isNotBlank() } }
                primary.url = preferred.url ?: items.firstNotNullOfOrNull { it.url?.takeIf { value -> value.isNotBlank() } }
                primary.localPath = preferred.localPath ?: items.firstNotNullOfOrNull { it.localPath?.takeIf { value -> value.isNotBlank() } }
                primary.host = preferred.host ?: items.firstNotNullOfOrNull { it.host?.takeIf { value -> value.isNotBlank() } }

                // Smallest positive index across the copies, or 0 when none is positive. Example:
                // indexes 0, 3 and 2 give 2.
                val preferredIndex = items.map { it.index }.filter { it > 0 }.minOrNull()
                primary.index = preferredIndex ?: 0

                // The flags are ORed, so one offlined copy marks the merged row offline.
                primary.offline = items.any { it.offline }
                primary.successOffline = items.any { it.successOffline }

                primary.save()

                items.filter { it.id != primary.id }.forEach { duplicate ->
                    removed += DataSupport.deleteAll(
                        WebChapterBean::class.java,
                        "id = ?",
                        duplicate.id.toString()
                    )
                }

                Logger.d(
                    TAG,
                    "mergeDuplicateChapters workId=$workId chapterId=$chapterId kept=${primary.id} removed=${items.size - 1}"
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return removed
    }

    /**
     * Skips null and empty ids, matching the WHERE clause of the partial index.
     */
    private fun queryDuplicateWorkIds(): List<String> {
        val results = mutableListOf<String>()
        val sql = "SELECT workid FROM webworkbean WHERE workid IS NOT NULL AND workid <> '' GROUP BY workid HAVING COUNT(*) > 1"
        Connector.getDatabase().rawQuery(sql, null).use { cursor ->
            val index = cursor.getColumnIndexOrThrow("workid")
            while (cursor.moveToNext()) {
                cursor.getString(index)?.takeIf { it.isNotBlank() }?.let(results::add)
            }
        }
        return results
    }

    private fun queryDuplicateChapterKeys(): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()
        val sql = "SELECT workid, chapterid FROM webchapterbean WHERE workid IS NOT NULL AND workid <> '' AND chapterid IS NOT NULL AND chapterid <> '' GROUP BY workid, chapterid HAVING COUNT(*) > 1"
        Connector.getDatabase().rawQuery(sql, null).use { cursor ->
            val workIndex = cursor.getColumnIndexOrThrow("workid")
            val chapterIndex = cursor.getColumnIndexOrThrow("chapterid")
            while (cursor.moveToNext()) {
                val workId = cursor.getString(workIndex)
                val chapterId = cursor.getString(chapterIndex)
                if (!workId.isNullOrBlank() && !chapterId.isNullOrBlank()) {
                    results += workId to chapterId
                }
            }
        }
        return results
    }

    /**
     * Locks on WebClipDataStore, so this call and updateChapter never interleave.
     */
    @Synchronized
    fun upsertWork(
        workId: String,
        title: String? = null,
        url: String? = null,
        author: String? = null,
        host: String? = null,
        siteType: String? = null,
        forceCreateTime: Boolean = false,
        chaptersUpdateTime: Long? = null
    ): WebWorkBean? {
        if (workId.isBlank()) return null

        // Takes the first row with this workId; a new bean carries only workId until the fields
        // below are applied, and save inserts it.
        val work = DataSupport.where("workId = ?", workId).findFirst(WebWorkBean::class.java)
            ?: WebWorkBean().also { it.workId = workId }

        // Null or blank arguments never clear a stored value.
        title?.let { if (it.isNotBlank()) work.title = it }
        url?.let { if (it.isNotBlank()) work.url = it }
        author?.let { if (it.isNotBlank()) work.author = it }
        host?.let { if (it.isNotBlank()) work.host = it }
        siteType?.let { if (it.isNotBlank()) work.siteType = it }
        // createTime is in epoch seconds truncated to Int; it is written on first save (0) or when
        // forced.
        if (forceCreateTime || work.createTime == 0) {
            work.createTime = (System.currentTimeMillis() / 1000).toInt()
        }
        chaptersUpdateTime?.let {
            // Only moves forward. Example: stored 500 and passed 300 keeps 500.
            work.chaptersUpdateTime = maxOf(work.chaptersUpdateTime, it)
        }
        work.save()
        return work
    }

    @Synchronized
    fun updateChapter(
        workId: String,
        chapterId: String,
        mutate: (WebChapterBean) -> Unit
    ): WebChapterBean? {
        if (workId.isBlank() || chapterId.isBlank()) return null

        val chapter = DataSupport.where("workId = ? and chapterId = ?", workId, chapterId)
            .findFirst(WebChapterBean::class.java)
            ?: WebChapterBean().also {
                it.workId = workId
                it.chapterId = chapterId
            }

        // The keys are reassigned after mutate, so the callback cannot move the row to another
        // workId or chapterId.
        mutate(chapter)
        chapter.workId = workId
        chapter.chapterId = chapterId
        chapter.save()
        return chapter
    }

    /**
     * 根据唯一键确保数据完整性并创建索引
     */
    @JvmStatic
    fun launchIntegrityCheck() {
        // Unlocked read of the volatile flag; the locked recheck below keeps two callers from both
        // scheduling.
        if (integrityScheduled) return
        synchronized(this) {
            if (integrityScheduled) return
            integrityScheduled = true
        }
        // Runs on Dispatchers.Default; this call returns at once.
        scope.launch {
            val ok = ensureIntegrity()
            if (!ok) {
                // Clearing the flag lets a later launchIntegrityCheck call retry.
                synchronized(this@WebClipDataStore) { integrityScheduled = false }
            }
        }
    }

    @JvmStatic
    fun findWorkId(host: String, chapterId: String): String? {
        if (host.isBlank() || chapterId.isBlank()) return null
        return try {
            val list = DataSupport
                .where("chapterId = ? and host = ?", chapterId, host)
                .findFirst(WebChapterBean::class.java)
            list?.workId?.takeIf { !it.isBlank() }
        } catch (err: Exception) {
            Logger.e(TAG, "findWorkIdByChapterId err=${err.message}")
            null
        }
    }
}
