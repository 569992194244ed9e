/*
 * Shows or hides the answer under one question row when that row is clicked. It reads the item at
 * the given position from the activity's qnAnswerList. An empty "text" answer only raises a
 * centred "Not answered" toast. Audio items toggle answerLayout, and all other items toggle
 * anwerTextView. The shared IntRef keeps the question text's height between clicks: showing saves
 * the current height and switches to wrap content, and hiding restores whatever the reference
 * holds.
 */
package com.zalsalix.views

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref

class AnswerToggleListener(
    private val activity: QuestionAnswerActivity,
    private val position: Int,
    private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder,
    private val height: Ref.IntRef
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Both conditions must hold, so an empty answer whose type is "audio" or any other
        // non-text type still toggles.
        if ((activity.qnAnswerList[position]).ans.isEmpty() && (activity.qnAnswerList[position]).ans_type == "text") {
            val toast = Toast.makeText(activity, "Not answered", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            // Audio items use answerLayout as their answer view, and every other type uses
            // anwerTextView.
            if ((activity.qnAnswerList[position]).ans_type == "audio") {
                // Any visibility other than VISIBLE, including INVISIBLE, takes the show branch.
                when (holder.answerLayout.visibility) {
                    View.VISIBLE -> {
                        holder.answerLayout.visibility = View.GONE
                        val params: LinearLayout.LayoutParams =
                            holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                        // Restores the height saved by the last show. For example, if 120 px was
                        // saved, the question text returns to 120 px.
                        params.height = height.element
                        holder.qnTextView.layoutParams = params
                    }
                    else -> {
                        holder.answerLayout.visibility = View.VISIBLE
                        val params: LinearLayout.LayoutParams =
                            holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                        // The current height is saved before it is replaced with wrap content, so
                        // the next hide can put it back.
                        height.element = params.height
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                        holder.qnTextView.layoutParams = params
                    }
                }
            } else {
                when (holder.anwerTextView.visibility) {
                    View.VISIBLE -> {
                        holder.anwerTextView.visibility = View.GONE
                        val params: LinearLayout.LayoutParams =
                            holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                        params.height = height.element
                        holder.qnTextView.layoutParams = params
                    }
                    else -> {
                        holder.anwerTextView.visibility = View.VISIBLE
                        val params: LinearLayout.LayoutParams =
                            holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                        // Same save-then-wrap step as the audio branch, applied when the text
                        // answer is shown.
                        height.element = params.height
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                        holder.qnTextView.layoutParams = params
                    }
                }
            }
        }
    }
}
