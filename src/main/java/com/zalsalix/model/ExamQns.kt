/*
 * Serializable question record with four option strings and correct_answer; selected_answer is the
 * only field not mirrored in ExamRes.
 */
package com.zalsalix.model

import java.io.Serializable

class ExamQns : Serializable {
    var idn = ""
    var exam_id = ""
    var question_type = ""
    var question = ""
    var question_file = ""
    var option_type = ""
    var option_a = ""
    var option_b = ""
    var option_c = ""
    var option_d = ""
    var option_file = ""
    var correct_answer = ""
    var selected_answer = ""
}
