/*
 * Serializable record; qn and ans each have matching _type and _url strings, all defaulting empty.
 */
package com.zalsalix.model

import java.io.Serializable

class QnAnswer : Serializable {
    var id = ""
    var name = ""
    var qn = ""
    var qn_type = ""
    var qn_url = ""
    var ans = ""
    var ans_type = ""
    var ans_url = ""
}
