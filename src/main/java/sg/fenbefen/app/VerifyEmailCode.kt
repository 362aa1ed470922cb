/*
 * Verifies an emailed one-time code for the address it was requested for, reports the outcome in
 * Compose state, and always clears the busy flag.
 */
package sg.fenbefen.app

import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth

suspend fun verifyEmailCode(
  client: SupabaseClient,
  requestedEmail: MutableState<String>,
  token: MutableState<String>,
  message: MutableState<String>,
  busy: MutableState<Boolean>
) {
  try {
    client.auth.verifyEmailOtp(OtpType.Email.EMAIL, requestedEmail.value, token.value)
    // The token is cleared only on success, so after a failure the entered code stays in place.
    token.value = ""; message.value = "Signed in."
  } catch (error: Exception) { message.value = cloudError(error) }
  finally { busy.value = false }
}
