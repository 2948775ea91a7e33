/*
 * Reads a captured photo file, passes its bytes to decodeSampledBitmap and, on the main
 * dispatcher, publishes the JPEG payload and bitmap into the shared Compose states.
 */
package com.lanrotor.calorieai

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.ai.ImagePayload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCameraPhoto(
    cameraImageFile: File,
    selectedImage: MutableState<ImagePayload?>,
    selectedImageBitmap: MutableState<Bitmap?>,
) {
    val bytes = cameraImageFile.readBytes()
    // An empty file leaves both states untouched.
    if (bytes.isEmpty()) return
    val bitmap = decodeSampledBitmap(bytes)
    val payload = ImagePayload.fromBytes("photo.jpg", "image/jpeg", bytes)
    withContext(Dispatchers.Main) {
        selectedImage.value = payload
        selectedImageBitmap.value = bitmap
    }
}
