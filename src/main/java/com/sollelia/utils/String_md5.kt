package com.sollelia.utils

import java.math.BigInteger
import java.security.MessageDigest

fun String.md5(): String {
    // Hashes the UTF-8 bytes and returns lowercase hex.
    val md = MessageDigest.getInstance("MD5")
    // Left-pad so leading zero bytes are kept in the 32-character hex form
    return BigInteger(1, md.digest(this.toByteArray())).toString(16).padStart(32, '0')
}
