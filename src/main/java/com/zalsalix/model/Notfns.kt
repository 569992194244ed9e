/*
 * Serializable record with one Int field, is_read defaulting to 0, and ten string fields
 * defaulting to empty.
 */
package com.zalsalix.model

import java.io.Serializable

class Notfns : Serializable {
    var is_read = 0
    var idn = ""
    var student_id = ""
    var message = ""
    var related_id = ""
    var title = ""
    var class_id = ""
    var class_name = ""
    var subject_id = ""
    var subject_name = ""
    var date = ""
}
