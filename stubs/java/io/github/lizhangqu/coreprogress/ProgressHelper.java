// Stand-in for io.github.lizhangqu.coreprogress.ProgressHelper: wraps an OkHttp 3 request body so
// that writing it reports progress to a ProgressListener.
package io.github.lizhangqu.coreprogress;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressHelper {
    private ProgressHelper() {
    }

    /** The returned body sends exactly what requestBody sends. */
    public static RequestBody withProgress(final RequestBody requestBody, final ProgressListener progressListener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long totalBytes = contentLength();
                final long startTime = SystemClock.elapsedRealtime();
                BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                    private long numBytes;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        numBytes += byteCount;
                        long elapsed = Math.max(1, SystemClock.elapsedRealtime() - startTime);
                        progressListener.onProgressChanged(numBytes, totalBytes,
                                (float) numBytes / totalBytes, numBytes * 1000f / elapsed);
                    }
                });
                // Only onProgressChanged is sent here; the library also calls its listener's start
                // and finish callbacks, which this stub never calls.
                requestBody.writeTo(countingSink);
                countingSink.flush();
            }
        };
    }
}
