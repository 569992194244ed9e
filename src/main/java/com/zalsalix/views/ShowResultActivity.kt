/*
 * Shows a student's graded result for the one exam passed in through the intent: a summary block
 * and a pager with one page per question, showing the given and correct answers. onCreate reads
 * the Exam extra, fills the header, starts GetExamResults when a connection exists, and attaches
 * ExamQnsAndViewPageAdapter to the pager. The task posts the stored user id and token with the
 * exam id. Its onPostExecute fills the summary views, rebuilds examResList and notifies the
 * adapter, which builds every page from that list. Until a successful response arrives the list is
 * empty, so the pager shows no pages.
 */
package com.zalsalix.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.zalsalix.R
import com.zalsalix.model.Exam
import com.zalsalix.model.ExamRes
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_show_result.*

import org.json.JSONException
import org.json.JSONObject

class ShowResultActivity : AppCompatActivity() {
    /**
     * Progress dialog of the running request: set in onPreExecute, then dismissed in onPostExecute
     * or in onDestroy, whichever comes first.
     */
    private var dialog: Dialog? = null
    private var viewPager: ViewPager? = null
    private var examQnsAndViewPageAdapter: ExamQnsAndViewPageAdapter? =
        null
    private var sharedPreferences: SharedPreferences? = null
    private var currentPage = 0
    private var exam: Exam? = null
    /**
     * Empty until onCreate copies the exam's idn; sent as exam_id in the request.
     */
    private var examID = ""
    /**
     * One entry per question of the last successful response; the adapter's page count and page
     * contents come from it, so it must be filled before notifyDataSetChanged.
     */
    private var examResList = ArrayList<ExamRes>()

    /**
     * Summary values copied as strings from the response's data object and only used to build the
     * summary labels.
     */
    private var date: String? = null
    private var marks: String? = null
    private var total: String? = null
    private var percent: String? = null
    private var ans_count: String? = null
    private var unans_count: String? = null
    private var correct_cnt: String? = null
    private var wrong_cnt: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_result)

        action_back.setOnClickListener {
            finish()
        }
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        // A failed cast or read of the extra ends the screen instead of crashing, as does a missing
        // extra or one that is not an Exam.
        try {
            exam = intent.getSerializableExtra("exam_class") as Exam?
        } catch (e: Exception) {
            // finish() does not stop this method; exam stays null here, so the check below fails,
            // finishes again and returns.
            finish()
        }
        // exam is a mutable property, so the check gives no smart cast and later reads still need
        // !!.
        if (exam is Exam) {
            examID = exam!!.idn
        } else {
            finish()
            return
        }

        examTitleTV.text = "Exam Result"
        examNameTextView.text =
            exam!!.title.toUpperCase() + " / " + exam!!.subject_name.toUpperCase()



        // Connectivity is checked once here; when offline no request is made and nothing in this
        // class retries it, so the pager stays empty.
        if (ConnectionDetector.isConnected(this)) {
            GetExamResults().execute()
        } else {
            Snackbar.make(
                main_layout,
                "Unable to connect to internet, please review your network settings",
                Snackbar.LENGTH_LONG
            )
                .setAction("Ok") {}.show()
        }

        // The adapter is attached after execute(), but onPostExecute is posted to the main thread
        // and cannot run before onCreate returns, so the adapter exists when it is notified.
        viewPager = findViewById(R.id.vp_slider)
        examQnsAndViewPageAdapter =
            ExamQnsAndViewPageAdapter()
        viewPager!!.adapter = examQnsAndViewPageAdapter
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

    }

    override fun onDestroy() {
        // Closes the progress dialog of a request still running, so its window goes with the screen.
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Inner class, so the callbacks write the activity's fields and views directly; each instance
     * runs one request.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetExamResults :
        AsyncTask<Void?, Void?, JSONObject?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@ShowResultActivity)
        }

        /**
         * Runs off the main thread and only reads preferences and examID; no view is touched here.
         */
        override fun doInBackground(vararg p0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val urlParams = HashMap<String, String>()
            // A missing preference sends an empty string rather than failing.
            val user_id = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")
            urlParams["user_id"] = user_id!!
            urlParams["exam_id"] = examID
            val token = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")
            urlParams["token"] = token!!

            // A null result is ignored by onPostExecute apart from closing the dialog, so the
            // screen stays as it was.
            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_exam_result",
                "POST",
                urlParams
            )
        }

        override fun onPostExecute(jsonObject: JSONObject?) {
            // Dismissed before any parsing so the dialog closes on every outcome, including a null
            // body or a JSONException.
            if (dialog != null) dialog!!.dismiss()
            if (jsonObject != null) {
                try {
                    // A true status means data is an object with the result; a false status means
                    // data is a string error code.
                    if (jsonObject.getBoolean("status")) {
                        // A new list, so a repeated response replaces the questions instead of
                        // appending to them.
                        examResList = ArrayList<ExamRes>()
                        val dataObject = jsonObject.getJSONObject("data")

                        date = dataObject.getString("date")
                        marks = dataObject.getString("marks")
                        total = dataObject.getString("total")
                        percent = dataObject.getString("percent")
                        ans_count = dataObject.getString("ans_count")
                        unans_count = dataObject.getString("unans_count")
                        correct_cnt = dataObject.getString("correct_cnt")
                        wrong_cnt = dataObject.getString("wrong_cnt")

                        dateTV.text = "DATE: $date"
                        totalTV.text = "TOTLA MARKS: $total"
                        marksTextView.text = "MARKS OBTAINED: $marks"
                        percentTV.text = "$percent %"
                        answeredTV.text = "ANSWERED: $ans_count"
                        unansweredTV.text = "NOT ANSWERED: " + (unans_count ?: "nil")
                        correctTV.text = "CORRECT ANSWER: $correct_cnt"
                        wrongTV.text = "WRONG ANSWER: $wrong_cnt"


                        // getString throws on any missing key; the catch below then skips the
                        // empty-text toggle and the adapter notify, while summary labels already
                        // set stay shown.
                        val resArray = dataObject.getJSONArray("exam")

                        for (i in 0 until resArray.length()) {
                            val res = ExamRes()
                            res.idn = resArray.getJSONObject(i).getString("id")
                            res.exam_id = resArray.getJSONObject(i).getString("exam_id")
                            res.question_type = resArray.getJSONObject(i).getString("question_type")
                            // Question text, option texts and file paths are trimmed; ids and
                            // answer fields keep their spacing and are compared as sent in the
                            // adapter.
                            res.question = resArray.getJSONObject(i).getString("question").trim()
                            res.question_file = resArray.getJSONObject(i).getString("question_file")
                                .trim()
                            res.option_type = resArray.getJSONObject(i).getString("option_type")
                            res.option_a = resArray.getJSONObject(i).getString("option_a").trim()
                            res.option_b = resArray.getJSONObject(i).getString("option_b").trim()
                            res.option_c = resArray.getJSONObject(i).getString("option_c").trim()
                            res.option_d = resArray.getJSONObject(i).getString("option_d").trim()
                            res.option_file =
                                resArray.getJSONObject(i).getString("option_file").trim()
                            res.correct_answer =
                                resArray.getJSONObject(i).getString("correct_answer")
                            res.given_ans = resArray.getJSONObject(i).getString("given_ans")
                            res.corre_ans = resArray.getJSONObject(i).getString("corre_ans")


                            examResList.add(res)
                        }
                        // An empty exam array shows the no-data text over the empty pager.
                        if (examResList.size == 0
                        ) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        // Makes the pager re-read getCount, which is examResList.size, and build
                        // pages for the new entries.
                        examQnsAndViewPageAdapter?.notifyDataSetChanged()
                    } else {
                        val errorStatus = jsonObject.getString("data")
                        // For an expired token the alert's action opens the login screen and
                        // finishAffinity closes this activity and those below it in the task, so
                        // back does not return here.
                        if (errorStatus == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@ShowResultActivity,
                                jsonObject.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    val intent =
                                        Intent(
                                            this@ShowResultActivity,
                                            LoginActivity::class.java
                                        )
                                    startActivity(intent)
                                    finishAffinity()
                                }
                            ) { }
                        } else {
                            // Any other error code only shows the server message; the screen stays
                            // open with whatever it already shows.
                            UtilityFunctions.showAlertOnActivity(
                                this@ShowResultActivity, jsonObject.getString("message"),
                                "OK",
                                "",
                                false,
                                true, { }
                            ) { }
                        }
                    }
                } catch (jsonException: JSONException) {
                    // Parse failures are only logged; the user sees no message.
                    jsonException.printStackTrace()
                }
            }
        }
    }


    /**
     * Builds each page fresh from examResList in instantiateItem and removes it in destroyItem;
     * the page view itself is the key object, hence the identity check in isViewFromObject.
     */
    inner class ExamQnsAndViewPageAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.viewpager_item_qn_ans, container, false)
            val slNoQuestion = view.findViewById<TextView>(R.id.slNoQuestion)
            val questionTextView = view.findViewById<TextView>(R.id.questionTextView)
            val questionImageView = view.findViewById<ImageView>(R.id.questionImageView)
            val option1TextView = view.findViewById<TextView>(R.id.option1TextView)
            val option2TextView = view.findViewById<TextView>(R.id.option2TextView)
            val option3TextView = view.findViewById<TextView>(R.id.option3TextView)
            val option4TextView = view.findViewById<TextView>(R.id.option4TextView)
            val answerImageView = view.findViewById<ImageView>(R.id.answerImageView)
            val answerOptionsTV = view.findViewById<TextView>(R.id.answerOptionsTV)
            val answerSelectedBtngrp =
                view.findViewById<RadioGroup>(R.id.answer_selected_btngrp)
            val resultTitleLayout = view.findViewById<LinearLayout>(R.id.resultTitleLayout)
            val resultLayout = view.findViewById<LinearLayout>(R.id.resultLayout)
            val correctAnswerTV = view.findViewById<TextView>(R.id.correctAnswerTV)
            val givenAnswerTV = view.findViewById<TextView>(R.id.givenAnswerTV)
            val marksGotTV = view.findViewById<TextView>(R.id.marksGotTV)
            // The page layout also holds answer-input controls; this screen hides them and shows
            // the result sections instead.
            answerOptionsTV.visibility = View.GONE;
            answerSelectedBtngrp.visibility = View.GONE
            resultTitleLayout.visibility = View.VISIBLE
            resultLayout.visibility = View.VISIBLE


            val res = examResList[position]
            // Numbering starts at one: position 0 shows "#1".
            slNoQuestion.text = "#" + (position + 1)

            // Image questions load question_file relative to BASE_URL; other types show the
            // trimmed question text.
            if (res.question_type == Constants.TYPE_IMAGE) {
                questionTextView.visibility = View.GONE
                questionImageView.visibility = View.VISIBLE
                Picasso.get().load(Constants.BASE_URL + res.question_file).into(
                    questionImageView
                )
            } else {
                questionTextView.visibility = View.VISIBLE
                questionImageView.visibility = View.GONE
                questionTextView.text = res.question
            }

            // Image options use one image holding all choices, so all four option text views are
            // hidden.
            if (res.option_type == Constants.TYPE_IMAGE) {
                option1TextView.visibility = View.GONE
                option2TextView.visibility = View.GONE
                option3TextView.visibility = View.GONE
                option4TextView.visibility = View.GONE
                answerImageView.visibility = View.VISIBLE
                Picasso.get().load(Constants.BASE_URL + res.option_file).into(
                    answerImageView
                )
            } else {
                option1TextView.visibility = View.VISIBLE
                option2TextView.visibility = View.VISIBLE
                option3TextView.visibility = View.VISIBLE
                option4TextView.visibility = View.VISIBLE
                answerImageView.visibility = View.GONE
                option1TextView.text = "A - " + res.option_a
                option2TextView.text = "B - " + res.option_b
                option3TextView.text = "C - " + res.option_c
                option4TextView.text = "D - " + res.option_d
            }

            givenAnswerTV.text = res.given_ans

            // Three cases: an empty given answer counts as not answered and shows 0 with
            // correct_answer; a given answer equal to corre_ans counts as correct; anything else
            // counts as wrong. Not answered and wrong share one colour, correct uses another.
            if (givenAnswerTV.text.isNullOrEmpty()) {//NOT ANSWERED
                correctAnswerTV.setTextColor(Color.parseColor("#EC4B81"))
                givenAnswerTV.setTextColor(Color.parseColor("#EC4B81"))
                marksGotTV.setTextColor(Color.parseColor("#EC4B81"))
                marksGotTV.text = "0"
                correctAnswerTV.text = res.correct_answer
            } else if (res.corre_ans == res.given_ans) {//CORRECT ANSWER
                correctAnswerTV.setTextColor(Color.parseColor("#B28BC34A"))
                givenAnswerTV.setTextColor(Color.parseColor("#B28BC34A"))
                marksGotTV.setTextColor(Color.parseColor("#B28BC34A"))
                // exam is non-null here because onCreate returned early otherwise. With
                // correct_mark "1" and given_ans equal to corre_ans "B", this shows "+1".
                marksGotTV.text = "+" + exam!!.correct_mark
                correctAnswerTV.text = res.corre_ans
            } else {//WRONG ANSWER
                correctAnswerTV.setTextColor(Color.parseColor("#EC4B81"))
                givenAnswerTV.setTextColor(Color.parseColor("#EC4B81"))
                marksGotTV.setTextColor(Color.parseColor("#EC4B81"))
                // With minus_mark "0.25" and given "A" against corre_ans "C", this shows "-0.25".
                marksGotTV.text = "-" + exam!!.minus_mark
                correctAnswerTV.text = res.corre_ans
            }
            // PagerAdapter needs the page added to the container here; the returned view is the
            // key that destroyItem later receives.
            container.addView(view)

            return view
        }

        /**
         * Zero until the first successful response fills examResList.
         */
        override fun getCount(): Int {
            return examResList.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Pairs with the addView in instantiateItem; the key object is the page view itself.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }


}
