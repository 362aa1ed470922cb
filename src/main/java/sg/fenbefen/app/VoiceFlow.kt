/*
 * Runs a three-step voice note flow held in the saved integer step: capture (0), review (1) and a
 * suggestion card (2), ending with the text handed to onConfirm. The speech recognizer is started
 * through an activity-result launcher whose callback fills transcript and advances to review,
 * while the same transcript can be typed directly on the capture step. Back navigation, from the
 * system or the top bar, steps down one stage before leaving through onBack. Status and error text
 * sit in message and are shown under whichever step is active.
 */
package sg.fenbefen.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bounded voice capture screen.
 *
 * It uses the phone's speech recognizer through an intent: the speech is
 * converted to text, the user reviews/corrects the text, and then confirms it.
 * Typed input remains available when a phone lacks speech services.
 */
@Composable
fun VoiceFlow(
    onBack: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Saved with rememberSaveable, so the current stage survives rotation and process recreation;
    // any value other than 0 or 1 renders the suggestion stage.
    var step by rememberSaveable { mutableIntStateOf(0) } // 0 capture, 1 edit, 2 suggestion
    // Shared by the capture field, the review field and the suggestion card, so edits made on any
    // stage carry into the others.
    var transcript by rememberSaveable { mutableStateOf("") }
    // Null means nothing to show; only a non-blank speech result resets it to null, so other step
    // changes leave an earlier notice on screen.
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    // The callback runs after the recognizer activity returns and writes straight into the saved
    // state above, which drives a recomposition onto the right stage.
    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The recognizer may return several candidate phrases; only the first one is used, and
            // a missing intent or list gives null.
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            // Treats both null and whitespace-only results as no speech, leaving step and
            // transcript unchanged so any typed text is kept.
            if (text.isNullOrBlank()) {
                message = "No speech was detected. Try again, or type your words below."
            } else {
                // A recognized phrase replaces whatever was typed before and jumps straight to
                // review.
                transcript = text
                step = 1
                message = null
            }
        } else {
            // Any non-OK result code, including the user backing out of the recognizer, lands here
            // without touching transcript or step.
            message = "Speech input cancelled. You can try again or type instead."
        }
    }

    // Keyed on onBack so a new callback from the caller is picked up; step is read when the lambda
    // runs, not captured once. From step 2 it goes to 1, from 1 to 0, and only at 0 does it leave
    // the screen.
    val goBack = remember(onBack) {
        { if (step > 0) step -= 1 else onBack() }
    }
    // Intercepts the system back gesture with the same stepping as the top-bar button, so both
    // paths behave alike.
    BackHandler(onBack = goBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    TextButton(onClick = goBack) { Text("← Back") }
                },
            )
        },
        containerColor = Cream,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Heading follows the same mapping as the body below: 0 and 1 have their own titles,
            // everything else gets the suggestion title.
            Text(
                when (step) {
                    0 -> "Speak to FenbeFen"
                    1 -> "Review your words"
                    else -> "Here's what I found"
                },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )

            when (step) {
                0 -> {
                    Text(
                        "Tell me what you want to remember.\nYou can speak naturally.",
                        color = Muted,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The round microphone surface is the only way to start speech capture.
                    Surface(
                        onClick = {
                            try {
                                // Launching throws ActivityNotFoundException when no installed app
                                // handles ACTION_RECOGNIZE_SPEECH, which the catch below turns
                                // into a notice.
                                speechLauncher.launch(
                                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                        // The free-form language model asks the recognizer for
                                        // open dictation rather than short search-style queries.
                                        putExtra(
                                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                                        )
                                        putExtra(RecognizerIntent.EXTRA_PROMPT, "Tell FenbeFen what you want to remember")
                                    },
                                )
                            } catch (_: ActivityNotFoundException) {
                                // The typed-input field stays on this stage, so the user can still
                                // finish the flow without speech.
                                message = "Speech recognition is unavailable on this phone. Type your note below."
                            }
                        },
                        modifier = Modifier.size(140.dp),
                        shape = CircleShape,
                        color = Color(0xFFFFE0E8),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text("🎙️", fontSize = 56.sp)
                        }
                    }
                    Text("Tap to speak", color = Color(0xFFEB5274), fontWeight = FontWeight.Bold)
                    Text(
                        "Uses your phone's speech service. Availability and offline support depend on your device.",
                        fontSize = 12.sp,
                        color = Muted,
                    )

                    // Input is cut to its first 10000 characters on every change; pasting 12000
                    // characters keeps the first 10000.
                    OutlinedTextField(
                        value = transcript,
                        onValueChange = { transcript = it.take(10000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Type instead") },
                        minLines = 3,
                    )
                    // Moves to review without a recognizer round trip, and is disabled while the
                    // text is empty or only whitespace.
                    Button(
                        onClick = { step = 1 },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = transcript.isNotBlank(),
                    ) { Text("Continue with this text") }
                }
                1 -> {
                    Text("Check the words before continuing. You can correct anything here.", color = Muted)
                    // Same 10000-character cap as the capture field, so text corrected here cannot
                    // grow past what the capture stage allows.
                    OutlinedTextField(
                        value = transcript,
                        onValueChange = { transcript = it.take(10000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Your words") },
                        minLines = 6,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Clears the text before going back, so the capture stage opens with an
                        // empty field.
                        OutlinedButton(
                            onClick = { transcript = ""; step = 0 },
                            modifier = Modifier.weight(1f),
                        ) { Text("Re-record") }
                        // Disabled when the corrected text is blank, which keeps the suggestion
                        // stage from being reached with nothing to show.
                        Button(
                            onClick = { step = 2 },
                            modifier = Modifier.weight(1f),
                            enabled = transcript.isNotBlank(),
                        ) { Text("That's it") }
                    }
                }
                else -> {
                    Text("📦", fontSize = 76.sp)
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(
                            modifier = Modifier.padding(22.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Title preview is the first line cut to 100 characters: "Buy milk\nat
                            // 5pm" shows "Buy milk". An empty transcript still yields one empty
                            // line, so first() has a value.
                            Text(
                                transcript.lineSequence().first().take(100),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // The suggested type is fixed text and is not derived from the
                            // transcript.
                            Text("📋 Suggested type: Task", color = Leaf)
                            Text("Check the title and details in the next screen. Add a nearby reminder if needed.")
                            Text(
                                "A date and time are not inferred or scheduled automatically in this version.",
                                fontSize = 12.sp,
                                color = Muted,
                            )
                        }
                    }
                    // Passes the whole transcript, all lines and untrimmed, not just the previewed
                    // first line.
                    Button(
                        onClick = { onConfirm(transcript) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("✓   Save this note") }
                    // Unlike the review stage's Re-record, this returns to review and keeps the
                    // current text.
                    TextButton(onClick = { step = 1 }) { Text("♻   Re-record") }
                }
            }

            // Drawn after the stage content on every stage, in the theme's error color.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
