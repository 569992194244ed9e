/*
 * Subclasses VideoView without adding any behaviour.
 */
package com.zalsalix.media

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class PlayerSurface @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attributeSet, defStyleAttr)
