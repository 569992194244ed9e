/*
 * Serializable holder of three mutable strings, each defaulting to empty, never null.
 */
package com.zalsalix.model

import java.io.Serializable

class AudioClass : Serializable {
    var idn = ""
    var title = ""
    var filename = ""
}
