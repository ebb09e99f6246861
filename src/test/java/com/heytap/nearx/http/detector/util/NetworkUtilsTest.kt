/*
 * Runs NetworkUtils' ping and tracePath against the loopback address and checks that hosts looking
 * like command options are refused without running anything. It also checks that CommandRunner
 * finishes a command whose output is larger than a pipe buffer.
 */
package com.heytap.nearx.http.detector.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkUtilsTest {

    @Test
    fun pingAndTracePathOfLocalhost() {
        val ping = NetworkUtils.ping("127.0.0.1")
        assertEquals(ping.toString(), 0, ping.code)
        assertTrue(ping.successMsg, ping.successMsg.contains("icmp_seq=2"))
        assertEquals("", ping.errorMsg)

        val trace = NetworkUtils.tracePath("127.0.0.1")
        assertTrue(trace, Regex("1:127\\.0\\.0\\.1:[0-9.]+ ms ").matches(trace))

        // A host that would become options or extra arguments is never run.
        assertEquals(PingResult(-1, "", ""), NetworkUtils.ping("-f"))
        assertEquals("", NetworkUtils.tracePath("127.0.0.1 -f"))
    }

    @Test(timeout = 60000)
    fun commandWithMoreOutputThanThePipeHoldsEnds() {
        val result = CommandRunner.execute("seq 100000")
        assertEquals(0, result.code)
        // The tail shows the last numbers joined with no separators, so this passes only if the
        // output was read to its very end.
        assertTrue(result.successMsg.endsWith("9999899999100000"))
    }
}
