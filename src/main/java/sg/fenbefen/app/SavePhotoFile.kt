/*
 * Writes a bitmap as a JPEG into a photos folder under no-backup storage and returns the file's
 * absolute path.
 */
package sg.fenbefen.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun savePhotoFile(
    context: Context,
    bitmap: Bitmap
): String {
    val photoDirectory = File(context.noBackupFilesDir, "photos").also { it.mkdirs() }
    val photoFile = File(photoDirectory, "${UUID.randomUUID()}.jpg")

    // If compress returns false, check throws IllegalStateException; use still closes the stream
    // first.
    FileOutputStream(photoFile).use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output))
    }

    return photoFile.absolutePath
}

/** Reads a picked image and stores it as a JPEG through savePhotoFile; throws when it can't be read. */
internal fun importPhoto(context: Context, uri: Uri): String {
    val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) } ?: error("Not an image: $uri")
    try { return savePhotoFile(context, bitmap) } finally { bitmap.recycle() }
}
