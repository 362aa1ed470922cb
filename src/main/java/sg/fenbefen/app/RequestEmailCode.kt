package sg.fenbefen.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP

suspend fun requestEmailCode(
  client: SupabaseClient,
  emailText: MutableState<String>,
  requestedEmail: MutableState<String>,
  resendSeconds: MutableIntState,
  message: MutableState<String>,
  busy: MutableState<Boolean>
) {
  try {
    // Wait until the auth plugin has finished loading before requesting a code.
    client.auth.awaitInitialization()
    client.auth.signInWith(OTP) {
      email = emailText.value
      // Unknown addresses are signed up through the same code flow.
      createUser = true
    }
    // Remember the address the code was sent to; verification uses it instead of the editable field.
    requestedEmail.value = emailText.value
    // Reached only after a successful request, so a failure leaves requestedEmail and the
    // countdown unchanged.
    resendSeconds.intValue = 60
    message.value = "If delivery is available, check your inbox for a code."
  } catch (error: Exception) { message.value = cloudError(error) }
  finally { busy.value = false }
}
