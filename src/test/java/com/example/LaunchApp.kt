/*
 * Captures the root node with captureToImage, which NATIVE graphics mode lets Robolectric draw as
 * real pixels, writes it as a full-quality PNG and prints the file's absolute path. The path is
 * relative to the working directory, and the target folder must already exist there or opening the
 * stream throws.
 */
package com.example

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: launches MainActivity under Robolectric and saves a picture of its first screen
 * to target/screen.png (see README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val file = File("target/screen.png")
        file.outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Saved the first screen to ${file.absolutePath}")
    }
}
