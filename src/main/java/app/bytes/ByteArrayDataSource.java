package app.bytes;

import util.Preconditions;

import resource.DataResource;

/**
 * Resource that holds a byte array.
 */
public class ByteArrayDataSource implements DataResource {

    private final byte[] data;

    public ByteArrayDataSource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void cleanup() {
        // does nothing
    }

    /**
     * Returns the held array itself, so a caller writing into it changes this resource's contents.
     */
    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public Class getDataClass() {
        return byte[].class;
    }
}
