package com.lanrotor.calorieai

import com.lanrotor.calorieai.ai.ImagePayload
import com.lanrotor.calorieai.data.ServerSettings
import org.json.JSONArray
import org.json.JSONObject

// Bodies for ApiRepository.chat, in the chat-completions shape that the server's /api/chat
// hands on to the model: {"model": ..., "messages": [...]}.

private fun chatBody(model: String, system: String, user: Any): JSONObject = JSONObject()
    .put("model", model)
    .put(
        "messages",
        JSONArray()
            .put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", user)),
    )

/**
 * Asks the vision model to describe the foods in the photo, sent as a data URI image part.
 */
fun buildVisionBody(model: String, description: String, measure: String, image: ImagePayload): JSONObject =
    chatBody(
        model,
        "You identify foods in meal photos. Name each food and estimate its portion.",
        JSONArray()
            .put(JSONObject().put("type", "text").put("text", "Meal: $description\nAmount: $measure"))
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", image.dataUri))),
    )

/**
 * Asks for one JSON object with the keys NutritionParser reads.
 */
fun buildNutritionBody(model: String, description: String, measure: String, visionText: String): JSONObject =
    chatBody(
        model,
        "You estimate nutrition. Answer with one JSON object only, with the keys mealName, calories, " +
            "proteinGrams, carbsGrams, fatGrams, fruitServings, vegetableServings, foodGroups (an array) and notes.",
        "Meal: $description\nAmount: $measure\nPhoto: ${visionText.ifBlank { "none" }}",
    )

fun buildPlanBody(model: String, settings: ServerSettings, meals: String): JSONObject =
    chatBody(
        model,
        "You are a nutrition coach. Write a practical 7-day eating plan, one line per day.",
        "Height: ${settings.heightCm} cm\nWeight: ${settings.weightKg} kg\nTarget weight: ${settings.targetWeightKg} kg\n" +
            "Calorie target: ${settings.calorieTarget} kcal\nActivity: ${settings.activityLevel}\nPace: ${settings.pace}\n" +
            "Recent meals: $meals",
    )

fun buildTuneBody(model: String, planContent: String, note: String, meals: String): JSONObject =
    chatBody(
        model,
        "You are a nutrition coach. Rewrite the plan to follow the note, keeping its form.",
        "Plan:\n$planContent\nNote: $note\nRecent meals: $meals",
    )
