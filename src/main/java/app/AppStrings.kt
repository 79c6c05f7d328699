package app

import com.telvator.lkmhzs.R

object AppStrings {
    /** The app's title; MainActivity falls back to its fixed title when this is blank. */
    val title = R.string.title
}
