/*
 * Runs a timed multiple-choice exam. It reads an Exam from the launching intent, fetches its
 * questions from the server in a background task, shows one question per ViewPager page, and posts
 * the chosen answers back when the student confirms or the timer runs out. Data flows from
 * GetExamQnsAndAnsList into examQnList; ExamQnsAndViewPageAdapter reads that list to build pages
 * and writes to it as radio buttons are tapped, and submitExam reads the same list to build the
 * payload for SubmitExam. The countdown is created only after a non-empty question list arrives,
 * and it is paused and resumed with the activity's lifecycle. Both tasks share the dialog field
 * and read the stored user id and token from shared preferences.
 */
package com.zalsalix.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalsalix.R
import com.zalsalix.model.Exam
import com.zalsalix.model.ExamQns
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.ankushgrover.hourglass.Hourglass
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AttendExamActivity : AppCompatActivity() {
    /**
     * Progress dialog of the running background task. Each task assigns it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    private var dialog: Dialog? = null
    private var sharedPreferences: SharedPreferences? = null
    private var examID = ""
    /**
     * Countdown length in milliseconds, derived in onCreate from the exam's duration.
     */
    private var timeInMillis:Long = 0
    private var viewPager:ViewPager? = null
    private var examQnsAndViewPageAdapter :ExamQnsAndViewPageAdapter? = null
    /**
     * Questions in page order. The adapter's pages, its count and the submitted answers all come
     * from this list, which is replaced with a new list when the fetch succeeds.
     */
    var examQnList : ArrayList<ExamQns> = ArrayList()
    var exam : Exam? = null
    /**
     * Index of the page last reported by onPageSelected; the Previous and Next buttons step from
     * it.
     */
    private var currentPage:Int = 0
    /**
     * Null until the questions load and again after submitExam, so the lifecycle calls made
     * through ?. do nothing outside that window.
     */
    private var hourglass: Hourglass? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attend_exam)

        sharedPreferences = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        try {
            // The caller must pass the exam under the key exam_class. A missing extra or one of
            // another type throws, and control lands in the catch.
            exam = intent.getSerializableExtra("exam_class") as Exam
        } catch (e:Exception) {
            finish()
        }

        if (exam !is Exam) {
            finish()
        }

        // The id is kept in a field so both background tasks can send it with each request. Below,
        // a duration of 45 becomes 45 * 60000 = 2,700,000 ms.
        examID = exam!!.idn
        // exam duration is given in minutes
        timeInMillis = exam!!.exam_duration.toLong() * 60000

        findViewById<TextView>(R.id.titleTextView).text = "Exam Paper"
        // The header reads TITLE / SUBJECT (duration min), with both names upper-cased.
        findViewById<TextView>(R.id.examNameTextView).text = exam!!.title.toUpperCase()+" / "+exam!!.subject_name.toUpperCase()+" ("+exam!!.exam_duration+"min)"

        // Questions are fetched only when a connection exists. Otherwise the pager stays empty and
        // no timer starts, because the timer is created only after a successful fetch.
        if (ConnectionDetector.isConnected(this)) {
            GetExamQnsAndAnsList().execute()
        } else {
            Snackbar.make(findViewById<RelativeLayout>(R.id.main_layout), "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                .setAction("Ok"){ }.show()
        }

        viewPager = findViewById<ViewPager>(R.id.vp_slider)

        // The adapter is attached before any data arrives. getCount reads examQnList, so the pager
        // shows zero pages until the fetch calls notifyDataSetChanged.
        examQnsAndViewPageAdapter = ExamQnsAndViewPageAdapter()

        viewPager!!.adapter = examQnsAndViewPageAdapter

        viewPager!!.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Hides Previous on the first page and Next on the last; for example, with 10
            // questions, position 9 hides Next and position 0 hides Previous.
            override fun onPageSelected(position: Int) {
                currentPage = position
                if (currentPage == 0) {
                    findViewById<Button>(R.id.prevQuestionBtn).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.prevQuestionBtn).visibility = View.VISIBLE
                }

                if (currentPage == examQnList.size-1) {
                    findViewById<Button>(R.id.nextQuestionBtn).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.nextQuestionBtn).visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Submitting needs a connection and a confirmation; choosing No leaves the exam and timer
        // running.
        findViewById<Button>(R.id.completeExamButton).setOnClickListener {
            if (ConnectionDetector.isConnected(this)) {
                UtilityFunctions.showAlertOnActivity(this, "Are you sure ?", "Yes", "No", true, true, {
                    submitExam()
                }, { })
            } else {
                Snackbar.make(findViewById<RelativeLayout>(R.id.main_layout), "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                    .setAction("Ok"){ }.show()
            }
        }

        // The pager opens on page 0, so Previous starts hidden; after that, onPageSelected
        // controls its visibility.
        findViewById<Button>(R.id.prevQuestionBtn).visibility = View.GONE
        findViewById<Button>(R.id.prevQuestionBtn).setOnClickListener {
            // Setting currentItem triggers onPageSelected, which updates currentPage and the
            // button visibility.
            viewPager?.currentItem  = currentPage - 1
        }

        findViewById<Button>(R.id.nextQuestionBtn).setOnClickListener {
            viewPager?.currentItem  = currentPage + 1
        }
    }

    /**
     * Back never leaves this screen; it only shows a reminder.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Please complete the exam before exit.", Toast.LENGTH_LONG).show()
    }

    /**
     * The countdown is paused whenever the activity leaves the foreground, so time spent away is
     * not counted against the exam.
     */
    override fun onPause() {
        hourglass?.pauseTimer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        hourglass?.resumeTimer()
    }

    /**
     * Stops the timer and clears its reference before building the payload, so onPause and
     * onResume no longer reach it. Each answered question becomes an object with id, correct
     * answer (ca) and chosen answer (ea); for example, 10 questions with 7 answered send 7
     * objects.
     */
    fun submitExam() {
        hourglass?.stopTimer()
        hourglass = null
        try {
            val jsonArray = JSONArray()
            for (i in 0 until examQnList.size) {
                val selectedAnswer = examQnList[i].selected_answer
                // Questions whose selected_answer is blank or only whitespace are left out of the
                // payload.
                if (selectedAnswer.trim().isNotEmpty()) {
                    val jsonObject = JSONObject()
                    jsonObject.put("id", examQnList[i].idn)
                    jsonObject.put("ca", examQnList[i].correct_answer)
                    jsonObject.put("ea", examQnList[i].selected_answer)
                    jsonArray.put(jsonObject)
                }
            }

            // The request runs in SubmitExam. Pressing the Complete button again rebuilds the
            // payload from examQnList.
            SubmitExam(jsonArray).execute()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches the exam's questions. On success it fills examQnList, refreshes the pager and starts
     * the countdown.
     */
    inner class GetExamQnsAndAnsList: AsyncTask<Void, Void, JSONObject?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@AttendExamActivity)
        }

        override fun doInBackground(vararg p0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val dataMap = HashMap<String, String>()
            // The user id and token come from shared preferences, defaulting to empty strings when
            // absent, and are sent with exam_id as POST fields.
            dataMap["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            dataMap["exam_id"] = examID
            dataMap["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            // Runs on a background thread. When the result is null, onPostExecute only closes the
            // dialog.
            return jsonParser.makeHttpRequest(Constants.BASE_URL+"api/student/get_exam_qn_ans_list", "POST", dataMap)
        }

        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    val status = result.getBoolean("status")
                    if (status) {
                        // A new list replaces the old one. The adapter reads examQnList through
                        // the activity, so it sees the new list.
                        examQnList = ArrayList<ExamQns>()
                        val jsonArray = result.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            val examQns = ExamQns()
                            // getString throws JSONException when any of these fields is missing,
                            // which ends the parse in the catch below. correct_answer uses
                            // optString instead, so it becomes empty when absent.
                            examQns.idn = jsonArray.getJSONObject(i).getString("id")
                            examQns.exam_id = jsonArray.getJSONObject(i).getString("exam_id")
                            examQns.question_type = jsonArray.getJSONObject(i).getString("question_type")
                            examQns.question = jsonArray.getJSONObject(i).getString("question").trim()
                            examQns.question_file = jsonArray.getJSONObject(i).getString("question_file").trim()
                            examQns.option_type = jsonArray.getJSONObject(i).getString("option_type")
                            examQns.option_a = jsonArray.getJSONObject(i).getString("option_a").trim()
                            examQns.option_b = jsonArray.getJSONObject(i).getString("option_b").trim()
                            examQns.option_c = jsonArray.getJSONObject(i).getString("option_c").trim()
                            examQns.option_d = jsonArray.getJSONObject(i).getString("option_d").trim()
                            examQns.option_file = jsonArray.getJSONObject(i).getString("option_file").trim()
                            examQns.correct_answer = jsonArray.getJSONObject(i).optString("correct_answer")

                            examQnList.add(examQns)
                        }

                        // An exam with no questions closes the screen instead of starting a timer.
                        if (examQnList.size == 0) {
                            finish()
                        } else {
                            examQnsAndViewPageAdapter?.notifyDataSetChanged()

                            // Ticks every 1000 ms, writing the formatted remaining time to the
                            // clock view.
                            hourglass = object : Hourglass(timeInMillis, 1000) {
                                override fun onTimerTick(timeRemaining: Long) {
                                    findViewById<TextView>(R.id.timeTextView).text = UtilityFunctions.timeLongFormatting(timeRemaining)
                                }

                                // With a connection, the alert's Ok action submits the answers.
                                // Without one, a snackbar is shown and nothing is sent.
                                override fun onTimerFinish() {
                                    if (ConnectionDetector.isConnected(this@AttendExamActivity)) {
                                        UtilityFunctions.showAlertOnActivity(this@AttendExamActivity, "Exam time limit reached, Submitting...", "Ok", "", false, true, {
                                            submitExam()
                                        }, { })
                                    } else {
                                        Snackbar.make(findViewById<RelativeLayout>(R.id.main_layout), "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                                            .setAction("Ok"){ }.show()
                                    }
                                }
                            }
                            hourglass!!.startTimer()
                        }
                    } else {
                        val dataStr = result.getString("data")
                        // A token_expired response opens the login screen and closes the activity
                        // stack with finishAffinity. Any other failure shows the server's message.
                        if (dataStr == "token_expired") {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@AttendExamActivity, message, "OK", "", false, false, {
                                startActivity(Intent(this@AttendExamActivity, LoginActivity::class.java))
                                finishAffinity()
                            }, { })
                        } else {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@AttendExamActivity, message, "OK", "", false, true, { }, { })
                        }
                    }
                } catch (e:JSONException) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Builds one page per question from examQnList and keeps each question's selected_answer in
     * step with its radio buttons.
     */
    inner class ExamQnsAndViewPageAdapter:PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each call inflates a new page, so every view below is set explicitly instead of
            // keeping earlier state.
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater.inflate(R.layout.viewpager_item_qn_ans, container, false)

            val slNoQuestion = view.findViewById<TextView>(R.id.slNoQuestion)
            val questionTextView = view.findViewById<TextView>(R.id.questionTextView)
            val questionImageView = view.findViewById<ImageView>(R.id.questionImageView)
            val option1TextView = view.findViewById<TextView>(R.id.option1TextView)
            val option2TextView = view.findViewById<TextView>(R.id.option2TextView)
            val option3TextView = view.findViewById<TextView>(R.id.option3TextView)
            val option4TextView = view.findViewById<TextView>(R.id.option4TextView)
            val answerImageView = view.findViewById<ImageView>(R.id.answerImageView)

            val radioA = view.findViewById<RadioButton>(R.id.radioA)
            val radioB = view.findViewById<RadioButton>(R.id.radioB)
            val radioC = view.findViewById<RadioButton>(R.id.radioC)
            val radioD = view.findViewById<RadioButton>(R.id.radioD)

            val qns = examQnList[position]
            slNoQuestion.text = "#${position+1}"
            // The question area and the option area each switch between text and an image. Image
            // paths are prefixed with BASE_URL.
            if (qns.question_type == Constants.TYPE_IMAGE) {
                questionTextView.visibility = View.GONE
                questionImageView.visibility = View.VISIBLE
                Picasso.get().load(Constants.BASE_URL + qns.question_file).into(questionImageView)
            } else {
                questionTextView.visibility = View.VISIBLE
                questionImageView.visibility = View.GONE
                questionTextView.text = qns.question
            }

            if (qns.option_type == Constants.TYPE_IMAGE) {
                option1TextView.visibility = View.GONE
                option2TextView.visibility = View.GONE
                option3TextView.visibility = View.GONE
                option4TextView.visibility = View.GONE
                answerImageView.visibility = View.VISIBLE
                Picasso.get().load(Constants.BASE_URL + qns.option_file).into(answerImageView)
            } else {
                option1TextView.visibility = View.VISIBLE
                option2TextView.visibility = View.VISIBLE
                option3TextView.visibility = View.VISIBLE
                option4TextView.visibility = View.VISIBLE
                answerImageView.visibility = View.GONE
                option1TextView.text = "A - ${qns.option_a}"
                option2TextView.text = "B - ${qns.option_b}"
                option3TextView.text = "C - ${qns.option_c}"
                option4TextView.text = "D - ${qns.option_d}"
            }

            // All four buttons are cleared before the saved choice is restored, so a page rebuilt
            // after being destroyed shows exactly what examQnList records.
            radioA.isChecked = false
            radioB.isChecked = false
            radioC.isChecked = false
            radioD.isChecked = false
            when(qns.selected_answer) {
                "A" -> {
                    radioA.isChecked = true
                }

                "B" -> {
                    radioB.isChecked = true
                }

                "C" -> {
                    radioC.isChecked = true
                }

                "D" -> {
                    radioD.isChecked = true
                }
            }

            radioA.setOnClickListener {
                // Records the choice on the list entry that submitExam later reads.
                qns.selected_answer = "A"
                examQnList[position].selected_answer = "A"
            }

            radioB.setOnClickListener {
                qns.selected_answer = "B"
                examQnList[position].selected_answer = "B"
            }

            radioC.setOnClickListener {
                qns.selected_answer = "C"
                examQnList[position].selected_answer = "C"
            }

            radioD.setOnClickListener {
                qns.selected_answer = "D"
                examQnList[position].selected_answer = "D"
            }

            container.addView(view)
            return view
        }

        /**
         * Each page is identified by its own view, which instantiateItem returns as the key.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return examQnList.size
        }

        /**
         * Removes a page view when the pager discards it; the answer stays in examQnList.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

    }


    /**
     * Sends the collected answers as a JSON string in answer_arr, along with the user id, exam id
     * and token.
     */
    inner class SubmitExam(internal val answers:JSONArray):AsyncTask<Void, Void, JSONObject?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@AttendExamActivity)
        }

        override fun doInBackground(vararg p0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val dataMap = HashMap<String, String>()
            dataMap["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            dataMap["exam_id"] = examID
            dataMap["answer_arr"] = answers.toString()
            dataMap["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            return jsonParser.makeHttpRequest(Constants.BASE_URL+"api/student/submit_exam", "POST", dataMap)
        }

        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    val status = result.getBoolean("status")
                    if (status) {
                        // The alert's OK action opens ShowResultActivity with the same exam and
                        // finishes this activity. Failures are handled the same way as in the
                        // fetch task.
                        UtilityFunctions.showAlertOnActivity(this@AttendExamActivity, "Exam saved succesfully.", "OK", "", false, true, {
                            startActivity(Intent(this@AttendExamActivity, ShowResultActivity::class.java).putExtra("exam_class", exam))
                            finish()
                        }, { })
                    } else {
                        val dataStr = result.getString("data")
                        if (dataStr == "token_expired") {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@AttendExamActivity, message, "OK", "", false, false, {
                                startActivity(Intent(this@AttendExamActivity, LoginActivity::class.java))
                                finishAffinity()
                            }, { })
                        } else {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@AttendExamActivity, message, "OK", "", false, true, { }, { })
                        }
                    }
                } catch (e:JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
