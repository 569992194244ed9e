/*
 * Serializable record whose fields start empty or zero; numeric-looking values such as marks and
 * duration are kept as strings.
 */
package com.zalsalix.model

import java.io.Serializable

class Exam : Serializable {
    var type = 0
    var idn = ""
    var title = ""
    var class_id = ""
    var subject_id = ""
    var subject_name = ""
    var valid_from = ""
    var exam_duration = ""
    var questions_count = ""
    var correct_mark = ""
    var minus_mark = ""
    var marks = ""
    var date = ""
}
