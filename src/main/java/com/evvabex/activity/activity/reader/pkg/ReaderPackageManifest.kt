package com.evvabex.activity.activity.reader.pkg

/**
 * 阅读器资源包 manifest：版本、下载地址、校验值与文件字节数。
 */
internal data class ReaderPackageManifest(
    val version: String,
    val url: String,
    val hash: String,
    val size: Long
)
