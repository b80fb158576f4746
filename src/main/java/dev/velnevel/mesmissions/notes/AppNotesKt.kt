@file:JvmName("AppNotesKt")

package dev.velnevel.mesmissions.notes

import android.content.Context

/**
 * Throws ClassCastException if the running Application is not AppNotes.
 */
val Context.appNotes: AppNotes
    get() = applicationContext as AppNotes
