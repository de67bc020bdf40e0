/*
 * Turns a list of upload parts into a multipart/form-data body, and works out the name, MIME type
 * and extension of a File or a content Uri. For a Uri it prefers what the content resolver reports
 * and falls back to the name.
 */
package app.network

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import okio.source

/** Builds multipart form bodies and reads names and types of files and content URIs. */
object UploadHelper {
    /**
     * Simply the object itself, as an accessor for callers that expect an instance.
     */
    val instance: UploadHelper
        get() = this

    fun buildMultipart(parts: List<LoadItem>): MultipartBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (part in parts) {
            when (part) {
                is UploadPart.TextPart -> builder.addFormDataPart(part.key, part.value)
                is UploadPart.FilePart -> builder.addFormDataPart(
                    part.key, part.file.name, part.file.asRequestBody(part.mediaType.toMediaTypeOrNull())
                )
                is UploadPart.StreamPart -> builder.addFormDataPart(
                    part.key, part.filename, object : RequestBody() {
                        // An unrecognised media type string parses to null, and the part is then
                        // sent without a Content-Type.
                        override fun contentType() = part.mediaType.toMediaTypeOrNull()
                        override fun writeTo(sink: BufferedSink) {
                            // The stream is read only when the body is written, and use closes it
                            // even if copying fails.
                            part.inputStream.use { sink.writeAll(it.source()) }
                        }
                    }
                )
            }
        }
        return builder.build()
    }

    @JvmStatic
    fun getMimeType(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))

    /**
     * Tries the resolver's type, then a type guessed from the extension, then
     * application/octet-stream, so the result is never null.
     */
    fun getContentType(context: Context, uri: Uri): String =
        context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(context, uri))
            ?: "application/octet-stream"

    fun getFileName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column or blank display name falls through to the Uri's last path
                // segment, and to "file" when even that is absent.
                if (index >= 0 && !it.getString(index).isNullOrEmpty()) return it.getString(index)
            }
        }
        return uri.lastPathSegment ?: "file"
    }

    /** Lower-case extension of the content, from its type or else its name; "" when unknown. */
    fun getFileExtension(context: Context, uri: Uri): String {
        val type = context.contentResolver.getType(uri)
        val fromType = type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromType.isNullOrEmpty()) return fromType.lowercase(Locale.ROOT)
        // Falls back to the text after the last dot of the name: "Scan.PDF" gives "pdf", and a
        // name without a dot gives "".
        return getFileName(context, uri).substringAfterLast('.', "").lowercase(Locale.ROOT)
    }
}
