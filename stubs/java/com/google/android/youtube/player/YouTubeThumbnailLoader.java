// Stand-in for com.google.android.youtube.player.YouTubeThumbnailLoader: shows a plain grey
// placeholder in its view instead of a video's thumbnail and fetches nothing.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

public final class YouTubeThumbnailLoader {

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    /** Why a thumbnail failed to load. The placeholder never fails, so it has no values. */
    public enum ErrorReason {
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    /**
     * Shows the placeholder and reports it loaded on the main looper, to the listener set by then
     * (the listener may be set after this call).
     */
    public void setVideo(final String videoId) {
        view.setImageDrawable(new ColorDrawable(Color.GRAY));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onThumbnailLoaded(view, videoId);
            }
        });
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so a report still pending is not delivered. */
    public void release() {
        listener = null;
    }
}
