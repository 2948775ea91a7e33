/*
 * Turns a text reply holding JSON into a NutritionEstimate: fences and surrounding prose are
 * stripped, one object is parsed, and each number is read through a list of alias keys, defaulting
 * to zero.
 */
package com.lanrotor.calorieai.ai

import com.lanrotor.calorieai.data.NutritionEstimate

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NutritionParser {
    @Throws(JSONException::class)
    fun parse(content: String): NutritionEstimate {
        // Strip a surrounding Markdown code fence (including its opening line), if present.
        var normalized = content.trim()
        // A fence with no newline is left in place, e.g. a one-line ```{"calories":5}``` keeps its
        // opening backticks, but the brace span below still isolates the object.
        val fenceEnd = normalized.indexOf('\n')
        if (normalized.startsWith("```") && fenceEnd >= 0) {
            normalized = normalized.substring(fenceEnd + 1)
        }
        if (normalized.endsWith("```")) {
            normalized = normalized.dropLast(3)
        }
        normalized = normalized.trim()

        // Keeps the span from the first '{' to the last '}'; without such a pair the whole text
        // goes to JSONObject, which then throws JSONException.
        val objectText = normalized.indexOf('{').let { start ->
            val end = normalized.lastIndexOf('}')
            if (start >= 0 && end > start) normalized.substring(start, end + 1) else normalized
        }

        val json = JSONObject(objectText)
        val mealName = json.optString("mealName", "").ifBlank { "Meal" }
        // raw keeps the untrimmed input, fences included.
        return NutritionEstimate(
            mealName = mealName,
            calories = safeInt(json, "calories", "kcal", "energy"),
            proteinGrams = safeInt(json, "proteinGrams", "protein", "protein_g", "proteins"),
            carbsGrams = safeInt(json, "carbsGrams", "carbs", "carbohydrates", "carbohydrateGrams", "carbs_g", "carbohydrate"),
            fatGrams = safeInt(json, "fatGrams", "fat", "totalFat", "fat_g", "fats"),
            fruitServings = safeDouble(json, "fruitServings", "fruit", "fruitsServings", "fruits"),
            vegetableServings = safeDouble(json, "vegetableServings", "vegetables", "vegetablesServings", "veggies"),
            foodGroups = stringifyGroups(json.opt("foodGroups")),
            notes = json.optString("notes", ""),
            raw = content,
        )
    }

    /**
     * Returns the first positive value among the keys in order; strings parse as Double and
     * truncate, e.g. "12.7" gives 12; zero, negative or unparseable values fall through, ending at
     * 0.
     */
    private fun safeInt(json: JSONObject, vararg keys: String): Int {
        for (key in keys) {
            val value = json.opt(key) ?: continue
            val result = when (value) {
                is Number -> value.toInt()
                is String -> value.toDoubleOrNull()?.toInt() ?: continue
                else -> continue
            }
            if (result > 0) return result
        }
        return 0
    }

    /**
     * Same alias scan as safeInt but keeps fractions, so "1.5" stays 1.5.
     */
    private fun safeDouble(json: JSONObject, vararg keys: String): Double {
        for (key in keys) {
            val value = json.opt(key) ?: continue
            val result = when (value) {
                is Number -> value.toDouble()
                is String -> value.toDoubleOrNull() ?: continue
                else -> continue
            }
            if (result > 0.0) return result
        }
        return 0.0
    }

    /**
     * An array is joined with ", ", e.g. ["grain","dairy"] becomes "grain, dairy"; any other
     * non-null value uses its toString.
     */
    private fun stringifyGroups(value: Any?): String {
        if (value == null || value == JSONObject.NULL) return ""
        return when (value) {
            is JSONArray -> {
                (0 until value.length()).joinToString(", ") { index ->
                    value.optString(index)
                }
            }
            else -> value.toString()
        }
    }
}
