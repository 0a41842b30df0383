/*
 * Holds one cached file's relative path, its URL and its md5 string.
 */
package com.beldavel.libs.mykcv.util

class FileCacheInfo(val relPath: String, val url: String, val md5: String)
