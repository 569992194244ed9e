/*
 * Same three empty-string fields as AudioClass, also Serializable, but a separate type.
 */
package com.zalsalix.model

import java.io.Serializable

class StudyMat : Serializable {
    var idn = ""
    var title = ""
    var filename = ""
}
