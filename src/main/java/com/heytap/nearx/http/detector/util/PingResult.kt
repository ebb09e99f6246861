/*
 * Holds a command's exit code together with its stdout and stderr text, where CommandRunner uses
 * -1 when no exit code was obtained. Equality and hashCode cover all three fields, and toString
 * swaps every colon in both messages for a hash sign.
 */
package com.heytap.nearx.http.detector.util

class PingResult(val code: Int, val successMsg: String, val errorMsg: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PingResult) return false
        if (code != other.code) return false
        if (successMsg != other.successMsg) return false
        if (errorMsg != other.errorMsg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + successMsg.hashCode()
        result = 31 * result + errorMsg.hashCode()
        return result
    }

    override fun toString(): String {
        val msg = successMsg.replace(":", "#")
        val errorMsg = errorMsg.replace(":", "#")
        return "Result(code=$code successMsg=$msg errorMsg=$errorMsg)"
    }

}
