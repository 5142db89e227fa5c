/*
 * Sleeps 10 ms before each idle so other threads can post their results; a last check covers the
 * final idle.
 */
package com.example

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, where the view model's coroutines resume after Room's work, until done
 * holds; fails after about five seconds.
 */
fun awaitMain(done: () -> Boolean) {
    repeat(500) {
        if (done()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    check(done()) { "timed out" }
}
