package app.network

/** A part of a multipart upload (ApiClient2.upload). */
typealias LoadItem = UploadPart
