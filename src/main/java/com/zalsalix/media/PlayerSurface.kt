package com.zalsalix.media

import android.content.Context
import android.util.AttributeSet

class PlayerSurface @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
)
