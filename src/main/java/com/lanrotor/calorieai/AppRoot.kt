package com.lanrotor.calorieai

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.core.content.FileProvider
import com.lanrotor.calorieai.ai.ImagePayload
import com.lanrotor.calorieai.ai.NutritionParser
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.ui.CalorieAiApp
import com.lanrotor.calorieai.ui.CalorieTheme
import com.lanrotor.calorieai.ui.Page
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the app's state and joins each screen's callbacks to the functions that do the work, off
 * the main thread. Shows the connect screen until a session is stored.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val repo = remember { ApiRepository(context.getSharedPreferences("calorie_ai", Context.MODE_PRIVATE)) }
    val parser = remember { NutritionParser() }
    val scope = rememberCoroutineScope()
    val appState = remember { mutableStateOf(AppState()) }
    val connected = remember { mutableStateOf(repo.isConnected) }
    val connecting = remember { mutableStateOf(false) }
    val connectError = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<MealEntry?>(null) }
    val selectedImage = remember { mutableStateOf<ImagePayload?>(null) }
    val selectedImageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val planStatus = remember { mutableStateOf("") }
    val planBusy = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    val mealSaveCount = remember { mutableStateOf(0) }
    val work = { block: suspend () -> Unit -> scope.launch(Dispatchers.IO) { block() } }
    val sync = {
        syncing.value = true
        work {
            val result = runCatching { repo.getAppState() }
            withContext(Dispatchers.Main) {
                result.onSuccess { syncStateSuccess(it, appState, syncing) }
                    .onFailure { syncStateFailure(it, connected, appState, syncing) }
            }
        }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) work { loadPickedImage(context, uri, selectedImage, selectedImageBitmap) }
    }
    val cameraFile = remember { File(context.cacheDir, "camera/photo.jpg") }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) work { loadCameraPhoto(cameraFile, selectedImage, selectedImageBitmap) }
    }

    if (!connected.value) {
        ConnectScreen(connecting.value, connectError.value) { url, user, pass ->
            connecting.value = true
            connectError.value = ""
            work { connectToServer(repo, url, user, pass, connecting, connected, connectError) }
        }
        return
    }
    LaunchedEffect(Unit) { sync() }
    CalorieAiApp(
        appState = appState.value,
        serverUrl = repo.localConfig().serverUrl,
        status = status.value,
        busy = busy.value,
        editing = editing.value,
        selectedImageName = selectedImage.value?.name.orEmpty(),
        selectedImageBitmap = selectedImageBitmap.value,
        planStatus = planStatus.value,
        planBusy = planBusy.value,
        syncing = syncing.value,
        mealSaveCount = mealSaveCount.value,
        onSync = { sync() },
        onPickImage = { pickImage.launch("image/*") },
        onTakePhoto = {
            cameraFile.parentFile?.mkdirs()
            takePhoto.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cameraFile))
        },
        onCancelEdit = { editing.value = null },
        onSaveManualEdit = { entry ->
            work { saveEditedMeal(repo, entry, appState, editing, selectedImage, selectedImageBitmap, status, mealSaveCount, connected) }
        },
        onAnalyze = { entry ->
            busy.value = true
            status.value = ""
            work { saveMeal(repo, entry, parser, selectedImage, appState, editing, selectedImageBitmap, status, mealSaveCount, busy, connected) }
        },
        onEdit = { editing.value = it },
        onMoveToTrash = { ids -> work { deleteEntriesAndUpdate(repo, ids, appState, connected) } },
        onClearTrash = { work { clearTrashAndUpdate(repo, appState, connected) } },
        onRestore = { id -> work { restoreEntriesTask(repo, id, appState, connected) } },
        onSettingsChange = { settings -> work { saveSettingsTask(repo, settings, appState, connected) } },
        onGeneratePlan = {
            planBusy.value = true
            planStatus.value = ""
            work { generatePlan(repo, appState.value.settings, appState, planStatus, planBusy, connected) }
        },
        onTunePlan = { planId, note ->
            appState.value.plans.plans.firstOrNull { it.id == planId }?.let { plan ->
                planBusy.value = true
                planStatus.value = ""
                work { tunePlan(repo, plan, note, planId, appState, planStatus, planBusy, connected) }
            }
        },
        onSelectPlan = { id -> work { selectPlanAndUpdate(repo, id, appState, connected) } },
        onDeletePlan = { id -> work { deletePlanAndUpdate(repo, id, appState, connected) } },
        onDisconnect = {
            repo.disconnect()
            handleUnauth(connected, appState)
        }
    )
}

@Composable
private fun ConnectScreen(connecting: Boolean, error: String, onConnect: (String, String, String) -> Unit) = CalorieTheme {
    Surface {
        Page {
            var url by rememberSaveable { mutableStateOf("") }
            var user by rememberSaveable { mutableStateOf("") }
            var pass by remember { mutableStateOf("") }
            Text("Connect to your Calorie AI server", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(url, { url = it }, label = { Text("Server URL") }, singleLine = true)
            OutlinedTextField(user, { user = it }, label = { Text("Username") }, singleLine = true)
            OutlinedTextField(pass, { pass = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Button(onClick = { onConnect(url.trim(), user.trim(), pass) }, enabled = !connecting) {
                Text(if (connecting) "Connecting" else "Connect")
            }
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}
