// Stand-in for com.ankushgrover.hourglass.Hourglass: a countdown that can pause and resume, handed
// on to android.os.CountDownTimer. Start and resume it on the main thread; the callbacks then run
// there too.
package com.ankushgrover.hourglass;

import android.os.CountDownTimer;
import android.os.SystemClock;

public abstract class Hourglass {
    private final long intervalInMillis;
    private long timeRemaining;
    // SystemClock.elapsedRealtime() at which the running countdown ends
    private long endTime;
    // set while the countdown runs
    private CountDownTimer countDownTimer;
    private boolean isPaused;

    public Hourglass(long timeInMillis, long intervalInMillis) {
        this.timeRemaining = timeInMillis;
        this.intervalInMillis = intervalInMillis;
    }

    public abstract void onTimerTick(long timeRemaining);

    public abstract void onTimerFinish();

    public void startTimer() {
        endTime = SystemClock.elapsedRealtime() + timeRemaining;
        countDownTimer = new CountDownTimer(timeRemaining, intervalInMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                onTimerTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                onTimerFinish();
            }
        }.start();
    }

    public void pauseTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            timeRemaining = endTime - SystemClock.elapsedRealtime();
            isPaused = true;
        }
    }

    /** Goes on from where pauseTimer stopped; does nothing unless paused. */
    public void resumeTimer() {
        if (isPaused) {
            isPaused = false;
            startTimer();
        }
    }

    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        isPaused = false;
    }
}
