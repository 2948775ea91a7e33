/*
 * Loads an image picked by content URI: reads every byte through the content resolver, decodes a
 * bitmap, wraps the original bytes with a name and MIME type, then sets both Compose states on the
 * main dispatcher.
 */
package com.lanrotor.calorieai

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.ai.ImagePayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    selectedImage: MutableState<ImagePayload?>,
    selectedImageBitmap: MutableState<Bitmap?>,
) {
    // A null stream ends the call with no state change.
    val stream = context.contentResolver.openInputStream(uri) ?: return
    val originalBytes = stream.use { input -> input.readBytes() }
    val bitmap = decodeSampledBitmap(originalBytes)
    // Missing name or type fall back to fixed defaults.
    val name = uri.lastPathSegment ?: "image"
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val payload = ImagePayload.fromBytes(name, mime, originalBytes)
    withContext(Dispatchers.Main) {
        selectedImage.value = payload
        selectedImageBitmap.value = bitmap
    }
}
