// Stand-in for the AI model behind the stub server's /api/chat. It calls no real model: it works
// each answer out of the request it gets: a nutrition estimate from the foods and amounts
// described (a small food table), a line on the photo's own bytes, and plans built from the
// profile, meals and note in the prompt.
package com.lanrotor.calorieai.stubs

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object StubModel {
    /** One portion of a food: its nutrients, its weight in grams, its group and its servings. */
    private class Food(
        val kcal: Double, val protein: Double, val carbs: Double, val fat: Double, val grams: Double,
        val group: String, val fruit: Double = 0.0, val vegetables: Double = 0.0,
    )

    private val foods = mapOf(
        "egg" to Food(78.0, 6.3, 0.6, 5.3, 50.0, "protein"),
        "chicken" to Food(165.0, 31.0, 0.0, 3.6, 100.0, "protein"),
        "salmon" to Food(208.0, 20.0, 0.0, 13.0, 100.0, "protein"),
        "rice" to Food(205.0, 4.3, 45.0, 0.4, 160.0, "grains"),
        "pasta" to Food(220.0, 8.0, 43.0, 1.3, 140.0, "grains"),
        "toast" to Food(80.0, 3.0, 14.0, 1.0, 30.0, "grains"),
        "bread" to Food(80.0, 3.0, 14.0, 1.0, 30.0, "grains"),
        "oat" to Food(150.0, 5.0, 27.0, 2.5, 40.0, "grains"),
        "milk" to Food(120.0, 8.0, 12.0, 5.0, 240.0, "dairy"),
        "yogurt" to Food(100.0, 10.0, 6.0, 3.5, 150.0, "dairy"),
        "cheese" to Food(113.0, 7.0, 0.4, 9.3, 28.0, "dairy"),
        "apple" to Food(95.0, 0.5, 25.0, 0.3, 180.0, "fruit", fruit = 1.0),
        "banana" to Food(105.0, 1.3, 27.0, 0.4, 120.0, "fruit", fruit = 1.0),
        "salad" to Food(35.0, 2.0, 6.0, 0.5, 100.0, "vegetables", vegetables = 1.0),
        "broccoli" to Food(55.0, 3.7, 11.0, 0.6, 150.0, "vegetables", vegetables = 1.0),
    )

    fun answer(body: JSONObject): String {
        val messages = body.getJSONArray("messages")
        val system = messages.getJSONObject(0).getString("content")
        val user = messages.getJSONObject(1).get("content")
        return when {
            user is JSONArray -> describePhoto(user)
            "7-day" in system -> plan(user.toString())
            "Rewrite" in system -> tune(user.toString())
            else -> estimate(field(user.toString(), "Meal"), field(user.toString(), "Amount"))
        }
    }

    private fun field(text: String, key: String) =
        text.lineSequence().firstOrNull { it.startsWith("$key:") }?.substringAfter(':')?.trim().orEmpty()

    private fun describePhoto(parts: JSONArray): String {
        val text = parts.getJSONObject(0).getString("text")
        val uri = parts.getJSONObject(1).getJSONObject("image_url").getString("url")
        val bytes = Base64.getDecoder().decode(uri.substringAfter("base64,"))
        val image = ImageIO.read(ByteArrayInputStream(bytes))
        val size = if (image != null) "${image.width}x${image.height} px" else "not decodable"
        return "Photo ${uri.substringAfter("data:").substringBefore(';')}, ${bytes.size} bytes, $size; " +
            "it shows ${field(text, "Meal").ifBlank { "a meal" }}."
    }

    /** Portions come from a number before the food: a count, or grams ("200 g rice"); else one. */
    private fun estimate(description: String, measure: String): String {
        val text = "$description, $measure".lowercase()
        val found = foods.mapNotNull { (name, food) ->
            if (!Regex("\\b$name").containsMatchIn(text)) return@mapNotNull null
            val match = Regex("(\\d+(?:\\.\\d+)?)\\s*(g|ml)?\\s+(?:(?!and\\b|with\\b)[a-z]+\\s+)?$name").find(text)
            val amount = match?.groupValues?.get(1)?.toDouble() ?: 1.0
            val portions = if (match?.groupValues?.get(2).isNullOrEmpty()) amount else amount / food.grams
            Triple(name, food, portions)
        }
        val total = { part: (Food) -> Double -> found.sumOf { (_, food, portions) -> part(food) * portions } }
        val json = JSONObject()
            .put("mealName", description.trim().take(40).replaceFirstChar { it.uppercase() }.ifBlank { "Meal" })
            .put("calories", Math.round(total { it.kcal }))
            .put("proteinGrams", Math.round(total { it.protein }))
            .put("carbsGrams", Math.round(total { it.carbs }))
            .put("fatGrams", Math.round(total { it.fat }))
            .put("fruitServings", total { it.fruit })
            .put("vegetableServings", total { it.vegetables })
            .put("foodGroups", JSONArray(found.map { it.second.group }.distinct()))
            .put(
                "notes",
                if (found.isEmpty()) "No known food recognised."
                else "From " + found.joinToString(", ") { (name, _, portions) -> "%.1f x %s".format(portions, name) } + ".",
            )
        return "Here is the estimate:\n```json\n${json.toString(2)}\n```"
    }

    private fun plan(prompt: String): String {
        val weight = field(prompt, "Weight").substringBefore(' ').toDoubleOrNull()
        val target = field(prompt, "Calorie target").substringBefore(' ').toIntOrNull()
            ?: weight?.let { (it * 30).toInt() } ?: 2000
        val meals = field(prompt, "Recent meals")
        val logged = if (meals == "none logged yet") 0 else meals.split("; ").size
        val menu = listOf("oats with banana", "chicken with rice", "salmon with broccoli", "yogurt with apple", "pasta with salad", "eggs on toast", "rice with broccoli")
        val days = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").mapIndexed { i, day ->
            "$day: breakfast ${menu[i % 7]} ${target / 4} kcal, lunch ${menu[(i + 1) % 7]} ${target * 35 / 100} kcal, " +
                "dinner ${menu[(i + 2) % 7]} ${target * 3 / 10} kcal, snack ${target / 10} kcal"
        }
        return "Daily target $target kcal for ${field(prompt, "Activity")} activity at a ${field(prompt, "Pace")} pace, " +
            "from ${field(prompt, "Weight")} toward ${field(prompt, "Target weight")}; $logged recent meals considered.\n" +
            days.joinToString("\n")
    }

    private fun tune(prompt: String): String {
        val plan = prompt.substringAfter("Plan:\n").substringBefore("\nNote:").lines().filterNot { it.startsWith("Tuned for:") }
        return "Tuned for: ${field(prompt, "Note")}\n" + plan.joinToString("\n")
    }
}
