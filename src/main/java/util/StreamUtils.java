/*
 * Skips n bytes of a stream, or as many as remain before its end, and returns how many were
 * actually skipped. When skip() makes no progress, a single read() either advances one byte or
 * detects the end.
 */
package util;

import java.io.IOException;
import java.io.InputStream;

import com.facebook.common.internal.Preconditions;

public abstract class StreamUtils {

    public static long skipFully(InputStream inputStream, long n) throws IOException {
        Preconditions.checkNotNull(inputStream);
        // A null stream or a negative n fails these checks, and n = 0 returns 0 without touching
        // the stream.
        Preconditions.checkArgument(n >= 0);
        long remaining = n;
        while (remaining > 0) {
            long skipped = inputStream.skip(remaining);
            if (skipped <= 0) {   // skip() made no progress, probe with read()
                if (inputStream.read() == -1) {  // the end of stream
                    // For example, with n = 10 and only 4 bytes left, the loop ends here and
                    // returns 4.
                    return n - remaining;
                } else {
                    skipped = 1;
                }
            }
            remaining -= skipped;
        }
        return n;
    }
}
