/*
 * Shares one Gson instance to turn objects into JSON and JSON back into objects of a reified type.
 */
package com.beldavel.app.utils

import com.google.gson.Gson
import java.io.Reader

object JSON {
  val GSON = Gson()

  fun stringify(src: Any): String {
    return GSON.toJson(src);
  }

  inline fun <reified T> parse(json: String?): T? {
    // Null or empty text yields null without reaching Gson.
    if (json == null || json.isEmpty())
      return null;
    return GSON.fromJson(json, T::class.java);
  }

  inline fun <reified T> parse(reader: Reader) : T {
    return GSON.fromJson(reader, T::class.java);
  }
}
