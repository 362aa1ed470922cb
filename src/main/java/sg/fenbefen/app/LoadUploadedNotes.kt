/*
 * Lists a user's uploaded notes through a NoteStore opened and closed per call.
 */
package sg.fenbefen.app

import android.content.Context
import io.github.jan.supabase.auth.user.UserInfo

suspend fun loadUploadedNotes(context: Context, user: UserInfo?): List<Pair<String, String>> {
    val store = NoteStore(context)
    try {
        // A null user returns an empty list without querying the store.
        return user?.id?.let(store::uploaded).orEmpty()
    } finally {
        store.close()
    }
}
