// Stand-in HTTP DNS server's paths (see StandInServer).
package standin

internal object DnsPaths {
    fun install(standIn: StandInServer) {
    }
}
