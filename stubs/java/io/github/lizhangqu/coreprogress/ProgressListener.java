// Stand-in for io.github.lizhangqu.coreprogress.ProgressListener: told how much of a request body
// ProgressHelper.withProgress has written, on the thread that writes it.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressListener {
    /** percent is the written fraction (0 to 1), speed is in bytes per second. */
    public abstract void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
