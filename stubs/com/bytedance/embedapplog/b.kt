// Stand-in for the outside helper library's text-to-number extension: the text's Int value, 0 when it is none.
package com.bytedance.embedapplog

fun String.b(): Int = toIntOrNull() ?: 0
