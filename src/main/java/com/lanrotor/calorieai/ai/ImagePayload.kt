/*
 * Packs an image into a name plus a base64 data URI; bitmaps are first JPEG-compressed and then
 * encoded the same way as raw bytes.
 */
package com.lanrotor.calorieai.ai

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream

data class ImagePayload(
    val name: String,
    val dataUri: String,
) {
    companion object {
        fun fromBytes(name: String, mimeType: String, bytes: ByteArray): ImagePayload {
            // NO_WRAP keeps the base64 on a single line inside the URI.
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
            return ImagePayload(
                name = name,
                dataUri = "data:$mimeType;base64,$encoded",
            )
        }

        fun fromBitmap(name: String, bitmap: Bitmap): ImagePayload {
            val stream = ByteArrayOutputStream()
            // Quality 90 of 100; the format must match the image/jpeg MIME type passed below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            return fromBytes(name, "image/jpeg", stream.toByteArray())
        }
    }
}
