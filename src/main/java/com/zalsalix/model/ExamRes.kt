/*
 * Same first twelve fields as ExamQns, then given_ans and corre_ans in place of selected_answer;
 * all default to empty strings.
 */
package com.zalsalix.model

import java.io.Serializable

class ExamRes : Serializable {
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
    var given_ans = ""
    var corre_ans = ""
}
