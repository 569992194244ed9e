// Stand-in for io.github.lizhangqu.coreprogress.ProgressUIListener: a ProgressListener that passes
// the progress on to onUIProgressChanged on the main thread.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressUIListener extends ProgressListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onProgressChanged(final long numBytes, final long totalBytes, final float percent, final float speed) {
        mainHandler.post(() -> onUIProgressChanged(numBytes, totalBytes, percent, speed));
    }

    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
