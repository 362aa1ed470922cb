/*
 * Provides the account screens for email-code sign-in and for managing photos uploaded to cloud
 * storage, all sharing one lazily built Supabase client. AccountDialog and UploadPhotosButton each
 * collect the client's session status and re-read the current user when it changes, so signing in
 * or out updates both without extra wiring. Button handlers set busy first and then launch suspend
 * helpers in the composable's scope, handing over the MutableState holders so that those helpers
 * can write results back. cloudError turns backend exception text into user-facing messages.
 */
package sg.fenbefen.app

import android.content.Context
import android.util.Patterns
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.storage.Storage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

// Maps backend failures to a message the user can act on.
internal fun cloudError(error: Exception): String {
    // A null message becomes empty and falls through to the generic message. Lowercasing with
    // Locale.ROOT keeps the substring matches independent of the device language.
    val detail = error.message.orEmpty().lowercase(Locale.ROOT)
    // Branches are tried in order, so the first match wins: "Token has expired or is invalid"
    // contains none of the storage, email or rate words and lands on the invalid-code message.
    // Text such as "invalid policy" is reported as a storage problem because that branch comes
    // first.
    return when {
        "bucket" in detail || "row-level" in detail || "policy" in detail ->
            "Photo storage is not ready or access was denied. The private bucket and ownership rules need to be configured."
        "email_address_not_authorized" in detail || "smtp" in detail || "sending" in detail ->
            "Email delivery is not ready. Configure Hostinger SMTP in Supabase, then try again."
        "rate" in detail || "429" in detail ->
            "Too many attempts. Wait before trying again."
        "expired" in detail || "invalid" in detail || "otp" in detail ->
            "That code is invalid or expired. Request a new code and try again."
        else ->
            "The request could not be completed. Check your connection and try again."
    }
}

/**
 * Shows the sign-in flow when no user is present, and otherwise shows sign-out plus the list of
 * uploaded photos with per-item delete. Each network action runs as a coroutine that receives the
 * relevant state holders, and the dialog reacts when those states or the session status change.
 */
@Composable
fun AccountDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same reference across recompositions, and CloudAccount itself returns a
    // single shared instance.
    val client = remember { CloudAccount.client(context) }
    val status by client.auth.sessionStatus.collectAsState()
    // Keyed on status, so the user is looked up again only when the session status emits a new
    // value.
    val user = remember(status) { client.auth.currentUserOrNull() }
    val scope = rememberCoroutineScope()
    // The holder is kept alongside the delegate so the holder itself can be passed to suspend
    // helpers. rememberSaveable keeps the email across activity recreation, while the token, busy
    // flag and message use plain remember and reset.
    val emailState = rememberSaveable { mutableStateOf("") }; var email by emailState
    val requestedEmailState = rememberSaveable { mutableStateOf("") }; var requestedEmail by requestedEmailState
    val tokenState = remember { mutableStateOf("") }; var token by tokenState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    val cooldownState = remember { mutableIntStateOf(0) }; var cooldown by cooldownState
    var uploads by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val confirmDeletePhotoState = remember { mutableStateOf<String?>(null) }; var confirmDeletePhoto by confirmDeletePhotoState
    // A counter that is read only as a key of the reload effect below; changing its value reloads
    // the upload list.
    val deleteRequestState = remember { mutableIntStateOf(0) }

    // The effect restarts each time cooldown changes, waits one second and then decrements, so a
    // value of 3 ticks 3, 2, 1, 0 and stops at 0.
    LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1000); cooldown -= 1 } }
    // Reruns when the session status or the delete counter changes, and reads the list on the IO
    // dispatcher so the main thread is not blocked.
    LaunchedEffect(status, deleteRequestState.intValue) {
        uploads = withContext(Dispatchers.IO) { loadUploadedNotes(context, user) }
    }

    // Outside taps and back presses are ignored while busy, so the dialog stays open until the
    // running request clears the flag.
    Dialog(onDismissRequest = { if (!busy) onClose() }) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp)
                    .verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("FenbeFen account", style = MaterialTheme.typography.headlineSmall)

                if (user == null) {
                    Text("Sign in with a six-digit code. Your existing notes remain saved on this device.")
                    Text(
                        "Codes are sent from noreply@mailer.example. Check your spam folder if needed.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    // busy is set before the launch so that every control gated on it disables at
                    // once and a second tap cannot send again.
                    Button(
                        onClick = {
                            busy = true; message = ""
                            scope.launch { requestEmailCode(client, emailState, requestedEmailState, cooldownState, messageState, busyState) }
                        },
                        enabled = !busy && cooldown == 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches(),
                    ) { Text(if (cooldown > 0) "Resend in ${cooldown}s" else "Send code") }

                    // The code step appears once a requested email is stored. Because that value
                    // is saveable, the step survives recreation even though the typed token does
                    // not.
                    if (requestedEmail.isNotBlank()) {
                        Text("Enter the code sent to $requestedEmail")
                        OutlinedTextField(
                            value = token,
                            onValueChange = { token = it.filter { item -> item.isDigit() }.take(6) },
                            enabled = !busy,
                            label = { Text("Six-digit code") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true,
                        )
                        Button(
                            onClick = {
                                busy = true; message = ""
                                scope.launch { verifyEmailCode(client, requestedEmailState, tokenState, messageState, busyState) }
                            },
                            enabled = token.length == 6 && !busy,
                        ) { Text("Sign in") }
                    }
                } else {
                    Text("Signed in as ${user.email.orEmpty()}")
                    Text(
                        "Photos upload only when you choose Upload saved photos on a note. Notes and reminder locations are not synced.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(
                        onClick = {
                            busy = true
                            scope.launch { signOut(client, messageState, busyState) }
                        },
                        enabled = !busy,
                    ) { Text("Sign out") }

                    Text("Uploaded photos on this device", style = MaterialTheme.typography.titleMedium)
                    if (uploads.isEmpty()) Text("No uploaded photo records yet.")
                    uploads.forEach { (path, name) ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text(name, Modifier.weight(1f), maxLines = 2)
                            // Storing the path opens the confirmation dialog below, so deletion
                            // always needs a second tap.
                            TextButton({ confirmDeletePhoto = path }, enabled = !busy) { Text("Delete") }
                        }
                    }
                }

                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                message.takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                TextButton(onClose, enabled = !busy) { Text("Close") }
            }
        }
    }

    // This is composed outside the main Dialog and is shown whenever a path is pending.
    confirmDeletePhoto?.let { path ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirmDeletePhoto = null },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch { deleteCloudPhoto(client, path, context, deleteRequestState, confirmDeletePhotoState, messageState, busyState) }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton({ confirmDeletePhoto = null }) { Text("Cancel") } },
            title = { Text("Delete uploaded photo?") },
            text = { Text("This cannot be undone.") },
        )
    }
}

/**
 * Offers a confirmed upload of one note's saved photos, and is enabled only for a signed-in user.
 * It reuses the same shared client and watches the session the same way AccountDialog does.
 */
@Composable
fun UploadPhotosButton(note: Note) {
    val context = LocalContext.current
    val client = remember { CloudAccount.client(context) }
    val status by client.auth.sessionStatus.collectAsState()
    val user = remember(status) { client.auth.currentUserOrNull() }
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val messageState = remember { mutableStateOf("") }; val message by messageState
    var confirm by remember { mutableStateOf(false) }
    Column {
        // Signed-out users see a disabled button plus the hint below instead of the confirmation.
        OutlinedButton({ confirm = true }, enabled = !busy && user != null) {
            Text(if (busy) "Uploading…" else "Upload saved photos")
        }
        if (user == null) Text("Sign in under Account to upload private photos.", style = MaterialTheme.typography.bodySmall)
        message.takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    { confirm = false; busy = true
                        // The confirmation closes and busy is set before the launch, so the button
                        // shows its uploading label straight away.
                        scope.launch { uploadCloudPhotos(client, note, context, messageState, busyState) } },
                ) { Text("Upload") }
            },
            dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
            title = { Text("Upload ${note.photos.size} saved photo(s)?") },
            text = { Text("Only the photos saved on this note are uploaded.") },
        )
    }
}

/** The one cloud client, built from the cloud_url and cloud_key settings (res/values/strings.xml). */
object CloudAccount {
    @Volatile private var instance: SupabaseClient? = null

    /**
     * This is double-checked creation: the fast path reads without locking, and the second check
     * inside synchronized ensures that racing callers build only one client.
     */
    fun client(context: Context): SupabaseClient = instance ?: synchronized(this) {
        // The URL and key are read from string resources, which is why a Context is required.
        instance ?: createSupabaseClient(context.getString(R.string.cloud_url), context.getString(R.string.cloud_key)) {
            // A memory-only session manager holds the session in process memory and does not write
            // it to disk.
            install(Auth) { sessionManager = MemorySessionManager() }
            install(Storage)
        }.also { instance = it }
    }
}
