/*
 * Finds and creates on demand the face-scan image file under the app's private files directory. A
 * File plus operator joins path segments, and small helpers create a directory or empty file that
 * is missing.
 */
@file:JvmName("FileManagerImplKt")

package com.sollelia.data.files

import android.content.Context
import java.io.File

internal class FileManagerImpl(
    context: Context
) : FileManager {

    private val baseDir = context.filesDir

    /**
     * This is a getter, so the directory is checked, and recreated if needed, on every access.
     */
    private val scannerDir
        get() = (baseDir + SCANNER_DIR).apply { checkDirCreated() }

    override fun getScanTempFile(): File {
        // Yields filesDir/scanner/face_image.jpg; if the file already exists, it is returned as
        // is.
        return (scannerDir + SCANNER_TEMP_FACE_FILE).apply { checkFileCreated() }
    }

    private companion object {
        private const val IMAGE_FORMAT = ".jpg"
        private const val SCANNER_DIR = "scanner"
        private const val SCANNER_TEMP_FACE_FILE = "face_image$IMAGE_FORMAT"
    }
}

internal operator fun File.plus(fileName: String) = File(this, fileName)

internal fun File.checkDirCreated() {
    if (exists().not()) {
        mkdirs()
    }
}

internal fun File.checkFileCreated() {
    if (exists().not()) {
        parentFile.checkDirCreated()
        createNewFile()
    }
}
