/*
 * Lets Glide reread a ByteBuffer from its start. The rewinder keeps the buffer it was given. Each
 * rewindAndGet call resets the position to zero and returns that same buffer, and the nested
 * factory builds one rewinder per buffer.
 */
package app.bytes;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
        // 什么都不用做
    }

    public static class ByteBufferRewinderFactory implements DataRewinder.Factory<ByteBuffer> {

        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return wrap(data);
        }

        public DataRewinder<ByteBuffer> wrap(ByteBuffer byteBuffer) {
            return new ByteBufferRewinder(byteBuffer);
        }
    }
}
