/*
 * Wraps an existing byte array as a Glide resource, so decoded bytes can pass through Glide's
 * resource pipeline; the array is returned as is, and its length is reported as the size.
 */
package app.bytes;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * Resource that holds a byte array.
 */
public class ByteArrayDataSource implements Resource {

    private final byte[] data;

    public ByteArrayDataSource(byte[] data) {
        // A null array throws here at construction, so get() and getSize() can rely on a non-null
        // array.
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void recycle() {
        // does nothing
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }
}
