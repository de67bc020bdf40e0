/*
 * Each subclass becomes one form-data part in UploadHelper.buildMultipart: a plain field, a whole
 * file, or a stream sent under a given filename.
 */
package app.network

import java.io.File
import java.io.InputStream

/** One field of a multipart form upload. */
sealed class UploadPart {
    class TextPart(val key: String, val value: String) : UploadPart()
    class FilePart(val key: String, val file: File, val mediaType: String) : UploadPart()
    class StreamPart(
        val key: String,
        val inputStream: InputStream,
        val filename: String,
        val mediaType: String
    ) : UploadPart()
}
