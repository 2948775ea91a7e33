/*
 * Tests that run without any activity. They cover NutritionParser on model answers, MealStats day
 * totals and the seven-day series, and the round trip of MealEntry through JSON, with defaults for
 * missing fields.
 */
package com.lanrotor.calorieai

import com.lanrotor.calorieai.ai.NutritionParser
import com.lanrotor.calorieai.data.MealStats
import com.lanrotor.calorieai.data.toJson
import com.lanrotor.calorieai.data.toMealEntry
import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the jobs rest on: the model's answer parsed, day totals, and the entry's JSON. */
class RulesTest {
    private val parser = NutritionParser()

    @Test
    fun parserReadsAFencedObjectInProseWithAliasesAndArrays() {
        // The object sits in a fenced block inside prose, and the parser must find it there. It
        // must read kcal, carbohydrates, fats, fruits and veggies as aliases. Gram values are cut
        // to whole numbers ("250.7" gives 250, 9.8 gives 9), while servings keep 0.5. The
        // foodGroups array becomes "vegetables, grains", and raw keeps the whole answer.
        val answer = "Sure, here it is:\n```json\n{\"mealName\": \"Soup\", \"kcal\": \"250.7\", \"protein\": 12, " +
            "\"carbohydrates\": 30, \"fats\": 9.8, \"fruits\": \"0.5\", \"veggies\": 2, " +
            "\"foodGroups\": [\"vegetables\", \"grains\"], \"notes\": \"hot\"}\n```\nEnjoy!"
        val estimate = parser.parse(answer)
        assertEquals(listOf<Any>("Soup", 250, 12, 30, 9), listOf(estimate.mealName, estimate.calories, estimate.proteinGrams, estimate.carbsGrams, estimate.fatGrams))
        assertEquals(0.5, estimate.fruitServings, 0.0)
        assertEquals(2.0, estimate.vegetableServings, 0.0)
        assertEquals("vegetables, grains", estimate.foodGroups)
        assertEquals(answer, estimate.raw)
    }

    @Test
    fun parserSkipsZeroAndBadValuesToTheNextAlias() {
        // A blank mealName falls back to "Meal". A calories value of 0 and "lots" are both passed
        // over, so energy 300 is used. A negative protein gives 0, and a plain string for
        // foodGroups is kept as it is.
        val estimate = parser.parse("{\"mealName\": \" \", \"calories\": 0, \"kcal\": \"lots\", \"energy\": 300, \"protein\": -4, \"foodGroups\": \"dairy\"}")
        assertEquals("Meal", estimate.mealName)
        assertEquals(300, estimate.calories)
        assertEquals(0, estimate.proteinGrams)
        assertEquals("dairy", estimate.foodGroups)
    }

    @Test(expected = JSONException::class)
    fun parserRejectsAnAnswerWithNoObject() {
        // The text holds no object at all, so parsing must throw JSONException rather than return
        // an empty estimate.
        parser.parse("I cannot tell from this description.")
    }

    @Test
    fun dayTotalsCountOnlyThatDaysLiveEntries() {
        val today = LocalDate.of(2026, 12, 14)
        // For the day, only entry 1 counts: entry 2 is trashed, and entries 3 and 4 are on other
        // days. Every entry gets 0.5 fruit, so a fruit total of 0.5 also proves that only one
        // entry counted.
        val entries = listOf(
            Ui.meal("1", "Porridge", 320, today),
            Ui.meal("2", "Soup", 150, today).copy(trashedAt = "2026-12-14T10:00:00Z"),
            Ui.meal("3", "Pasta", 700, today.minusDays(6)),
            Ui.meal("4", "Old", 999, today.minusDays(7)),
        ).map { it.copy(estimate = it.estimate.copy(fruitServings = 0.5)) }
        val totals = MealStats.totalsForDate(entries, today.toString())
        assertEquals(listOf(1, 320, 12), listOf(totals.meals, totals.calories, totals.protein))
        assertEquals(0.5, totals.fruit, 0.0)

        // The week runs from today minus 6 days to today, oldest first. Pasta (6 days ago) opens
        // it with 700, and Old (7 days ago) is left out. The first day, 2026-12-08, is a Tuesday,
        // hence TUE.
        val week = MealStats.lastSevenDays(entries, today)
        assertEquals((6 downTo 0).map { today.minusDays(it.toLong()).toString() }, week.map { it.date })
        assertEquals(listOf(700, 0, 0, 0, 0, 0, 320), week.map { it.calories })
        assertEquals("TUE", week.first().label)
    }

    @Test
    fun anEntrySurvivesItsJsonAndMissingFieldsGetDefaults() {
        // Every field, image fields included, must survive toJson and back to an equal entry.
        val entry = Ui.meal("7", "Soup", 150).copy(imageIncluded = true, imageName = "a.jpg", visionEstimate = "a bowl")
        assertEquals(entry, JSONObject(entry.toJson().toString()).toMealEntry())

        // An object with only an id must get type "Other", name "Meal", an empty trashedAt and
        // zero servings. Such an entry must still total and serialise with those zeros.
        val bare = JSONObject("{\"id\": \"9\"}").toMealEntry()
        assertEquals(listOf("Other", "Meal", ""), listOf(bare.mealType, bare.estimate.mealName, bare.trashedAt))
        assertEquals(listOf(0.0, 0.0), listOf(bare.estimate.fruitServings, bare.estimate.vegetableServings))
        assertEquals(0.0, MealStats.totalsForDate(listOf(bare.copy(date = "2026-01-01")), "2026-01-01").fruit, 0.0)
        assertEquals(0.0, bare.toJson().getDouble("vegetableServings"), 0.0)
    }
}
