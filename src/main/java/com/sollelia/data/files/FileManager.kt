/*
 * Declares how callers get the scratch file used for face-scan images.
 */
package com.sollelia.data.files

import java.io.File

interface FileManager {

    fun getScanTempFile(): File
}
