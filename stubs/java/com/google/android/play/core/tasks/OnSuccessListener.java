// Stand-in for com.google.android.play.core.tasks.OnSuccessListener: receives a Task's result.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
