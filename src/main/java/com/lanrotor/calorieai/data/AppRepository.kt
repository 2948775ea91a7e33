/*
 * Converts meal entries to and from flat JSON objects and reads HTTP response bodies as UTF-8
 * text. toJson writes the entry fields and the nested estimate fields side by side at the top
 * level. toMealEntry reads those same keys back and rebuilds the NutritionEstimate, so a key
 * renamed in one function must be renamed in the other. The estimate's raw field is stored under
 * the key "rawAi".
 */
package com.lanrotor.calorieai.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import kotlin.text.Charsets
import org.json.JSONObject

// Reads the response body; non-2xx codes use the error stream when one exists.
internal fun HttpURLConnection.readStream(code: Int): String {
    // A status of 204 falls in the range and reads inputStream. A status of 302 or 500 falls
    // outside it and reads errorStream, or inputStream when errorStream is null.
    val stream = if (code in 200..299) inputStream else errorStream ?: inputStream
    // use closes the reader, and with it the stream, even if readText throws. The whole body is
    // returned as one String.
    return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
}

/**
 * The estimate is flattened into this same object. A key written here but read under another name
 * in toMealEntry falls back to that reader's default.
 */
fun MealEntry.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("date", date)
    .put("time", time)
    .put("mealType", mealType)
    .put("description", description)
    .put("measure", measure)
    .put("imageIncluded", imageIncluded)
    .put("imageName", imageName)
    .put("visionEstimate", visionEstimate)
    .put("trashedAt", trashedAt)
    .put("mealName", estimate.mealName)
    .put("calories", estimate.calories)
    .put("proteinGrams", estimate.proteinGrams)
    .put("carbsGrams", estimate.carbsGrams)
    .put("fatGrams", estimate.fatGrams)
    .put("fruitServings", estimate.fruitServings)
    .put("vegetableServings", estimate.vegetableServings)
    .put("foodGroups", estimate.foodGroups)
    .put("notes", estimate.notes)
    .put("rawAi", estimate.raw)

/**
 * A missing id becomes the current milliseconds, so two such entries parsed together can share
 * one. Missing ints read as 0, missing doubles as 0. A blank mealName becomes "Meal".
 */
fun JSONObject.toMealEntry(): MealEntry = MealEntry(
    id = optString("id", System.currentTimeMillis().toString()),
    date = optString("date"),
    time = optString("time"),
    mealType = optString("mealType", "Other"),
    description = optString("description"),
    measure = optString("measure"),
    imageIncluded = optBoolean("imageIncluded"),
    imageName = optString("imageName"),
    visionEstimate = optString("visionEstimate"),
    trashedAt = optString("trashedAt"),
    estimate = NutritionEstimate(
        mealName = optString("mealName", "Meal").ifBlank { "Meal" },
        calories = optInt("calories"),
        proteinGrams = optInt("proteinGrams"),
        carbsGrams = optInt("carbsGrams"),
        fatGrams = optInt("fatGrams"),
        fruitServings = optDouble("fruitServings", 0.0),
        vegetableServings = optDouble("vegetableServings", 0.0),
        foodGroups = optString("foodGroups"),
        notes = optString("notes"),
        raw = optString("rawAi")
    )
)
