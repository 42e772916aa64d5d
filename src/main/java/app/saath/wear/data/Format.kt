package app.saath.wear.data

import android.content.Context
import android.text.format.DateUtils

/** Relative age — "5 minutes ago", "20 days ago". */
fun relativeAge(context: Context, millis: Long): String =
    DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        .toString()
