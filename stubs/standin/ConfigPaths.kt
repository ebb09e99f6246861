// Stand-in config server's paths (see StandInServer).
package standin

internal object ConfigPaths {
    fun install(standIn: StandInServer) {
    }
}
