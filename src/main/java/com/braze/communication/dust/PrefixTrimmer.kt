/*
 * Drops the first prefix.length characters of str, without checking that they equal prefix.
 */
package com.braze.communication.dust

fun removePrefix(str: String, prefix: String): String {
    val tag = DustConstants.TAG
    val substring = str.substring(prefix.length)

    return substring
}
