package sg.fenbefen.app

import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth

/**
 * If clearSession itself throws, busy is still reset and the error propagates to the caller.
 */
suspend fun signOut(client: SupabaseClient, message: MutableState<String>, busy: MutableState<Boolean>) {
  try {
    client.auth.signOut()
    message.value = "Signed out. Your offline notes remain on this device."
  } catch (error: Exception) {
    // Fall back to clearing the local session when the remote sign-out fails.
    client.auth.clearSession()
    message.value = "Signed out on this device. Remote session revocation could not be confirmed."
  }
  finally { busy.value = false }
}
