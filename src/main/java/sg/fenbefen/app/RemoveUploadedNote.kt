/*
 * Removes an upload entry by path and id through a per-call NoteStore that is always closed.
 */
package sg.fenbefen.app

import android.content.Context

suspend fun removeUploadedNote(context: Context, path: String, id: String) {
  val store = NoteStore(context)
  try {
    store.removeUpload(path, id)
  } finally {
    store.close()
  }
}
