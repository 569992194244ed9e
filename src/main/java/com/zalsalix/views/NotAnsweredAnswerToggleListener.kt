/*
 * Toggles the answer under one question row on click, like the sibling listener, but the "Not
 * answered" check is not exclusive. An empty "text" answer shows the centred toast and then still
 * toggles anwerTextView. Audio items toggle answerLayout. The shared IntRef saves the question
 * text's height when the answer is shown and restores it when the answer is hidden.
 */
package com.zalsalix.views

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref

class NotAnsweredAnswerToggleListener(
    private val activity: QuestionAnswerActivity,
    private val position: Int,
    private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder,
    private val height: Ref.IntRef
) : View.OnClickListener {

    override fun onClick(v: View) {
        if ((activity.qnAnswerList[position]).ans.isEmpty() && (activity.qnAnswerList[position]).ans_type == "text") {
            val toast = Toast.makeText(activity, "Not answered", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
        // This check is not an else branch, so an empty text answer also reaches it and falls
        // through to the anwerTextView toggle after the toast.
        if ((activity.qnAnswerList[position]).ans_type == "audio") {
            when (holder.answerLayout.visibility) {
                View.VISIBLE -> {
                    holder.answerLayout.visibility = View.GONE
                    val params: LinearLayout.LayoutParams =
                        holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                    params.height = height.element
                    holder.qnTextView.layoutParams = params
                }
                else -> {
                    holder.answerLayout.visibility = View.VISIBLE
                    val params: LinearLayout.LayoutParams =
                        holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                    // The pre-show height is stored so that a later hide can restore it. Hiding
                    // before any show uses whatever value the reference started with.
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
                    // Restores the height stored by the last show, undoing the wrap content.
                    params.height = height.element
                    holder.qnTextView.layoutParams = params
                }
                else -> {
                    holder.anwerTextView.visibility = View.VISIBLE
                    val params: LinearLayout.LayoutParams =
                        holder.qnTextView.layoutParams as LinearLayout.LayoutParams
                    height.element = params.height
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    holder.qnTextView.layoutParams = params
                }
            }
        }
    }
}
