package stream.count;

import java.io.InputStream;

/**
 * An extension to the normal InputStream that keeps track of the number of bytes read from it.
 * 
 */
public abstract class ByteCountingInputStream extends InputStream {

    private long byteCount;

    protected void countRead(int count) {
        addCount(count);
    }

    /** The number of bytes read so far. */
    public long getByteCount() {
        return byteCount;
    }

    protected void addCount(long count) {
        // -1 marks the end of the stream and is not a byte count
        if (count != -1)
            byteCount += count;
    }
}
