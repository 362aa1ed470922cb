/*
 * Uploads up to three of a note's photos, one at a time, to the "note-photos" bucket under the
 * signed-in user's folder. After each upload it records that upload in NoteStore. The first
 * failure stops the loop, and the status message reports how many photos finished first.
 */
package sg.fenbefen.app

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadCloudPhotos(
    client: SupabaseClient,
    note: Note,
    c: Context,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Counts finished uploads so a partial failure can report them: if the second photo fails, the
    // message begins "1 photo(s) uploaded."
    var completed = 0
    try {
        val id = client.auth.currentUserOrNull()?.id ?: error("Not signed in")
        // At most three photos, each a non-empty file of up to 3 MiB.
        for (path in note.photos.take(3)) {
            // Stops the remaining uploads if the user signed out or switched accounts partway
            // through.
            require(client.auth.currentUserOrNull()?.id == id)
            val file = File(path)
            // Accepts 1 to 3,145,728 bytes.
            require(file.isFile && file.length() in 1..(3 * 1_048_576L))
            // For example, "u1/n5/p.jpg" for user "u1", note "n5" and file p.jpg.
            val remote = "$id/${note.id}/${file.name}"
            val bytes = withContext(Dispatchers.IO) { file.readBytes() }
            client.storage.from("note-photos").upload(remote, bytes) {
                // Re-uploading the same file name replaces the earlier copy.
                upsert = true
                contentType = ContentType.Image.JPEG
            }
            withContext(Dispatchers.IO) {
                val db = NoteStore(c)
                try {
                    db.recordUpload(remote, id, note.title)
                } finally {
                    // Closes the store even when recording fails.
                    db.close()
                }
            }
            completed++
        }
        message.value = "$completed private photo(s) uploaded."
    } catch (e: Exception) {
        message.value = "$completed photo(s) uploaded. ${cloudError(e)}"
    } finally {
        busy.value = false
    }
}
