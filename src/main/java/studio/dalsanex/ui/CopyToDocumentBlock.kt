/*
 * Copies the whole file at path into the document at uri, reading all its bytes into memory first.
 */
package studio.dalsanex.ui

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyToDocumentBlock(context: Context, uri: Uri, path: String) {
    context.contentResolver.openOutputStream(uri)!!.use { stream -> stream.write(File(path).readBytes()) }
}
