package com.dormelor.taldenix

/** The app's string resources. */
typealias AppStrings = R.string

/** The app's drawable resources. */
typealias AppDrawables = R.drawable
