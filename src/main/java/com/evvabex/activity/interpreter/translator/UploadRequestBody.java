/*
 * Wraps an OkHttp request body to report upload progress while passing the content type and length
 * of the wrapped body through unchanged. writeTo puts a counting ForwardingSink between the
 * wrapped body and the real sink, and each chunk that passes calls the listener with the running
 * total and the full length.
 */
package com.evvabex.activity.interpreter.translator;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Sends another request body unchanged and reports the bytes written so far to the listener.
 */
public class UploadRequestBody extends RequestBody {

    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public UploadRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; when the wrapped body's length is unknown, OkHttp's -1 is
        // handed to the listener as is.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counted after super.write returns, so the total only includes bytes already
                // passed on; for example, chunks of 8192 and 100 bytes report 8192 and then 8292.
                written += byteCount;
                listener.onRequestProgress(written, total);
            }
        });
        delegate.writeTo(counting);
        // The counting sink buffers, so without this flush the last bytes would reach neither the
        // real sink nor the listener.
        counting.flush();
    }
}
