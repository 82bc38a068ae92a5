@file:JvmName("FileManagerImplKt")

package com.sollelia.data.files

import java.io.File

/**
 * Lets "dir + name" build a child path; nothing is created on disk.
 */
internal operator fun File.plus(fileName: String) = File(this, fileName)

internal fun File.checkDirCreated() {
    if (exists().not()) {
        mkdirs()
    }
}

/**
 * Creates the parent directories first, so createNewFile has somewhere to write.
 */
internal fun File.checkFileCreated() {
    if (exists().not()) {
        parentFile.checkDirCreated()
        createNewFile()
    }
}
