package com.heytap.nearx.cloudconfig.update

import java.io.File
import java.io.FileFilter

/**
 * Description: The filter for the shared_prefs directory.
 */
internal object SharedPrefsDirFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        // This is used before API 24 to find the shared_prefs folder beside filesDir.
        return pathname.isDirectory
                && pathname.name == "shared_prefs"
    }
}
