/*
 * An IOException subclass that carries only a message string.
 */
package com.heytap.nearx.http.detector.exception

import java.io.IOException

class ProbeException(msg:String):IOException(msg)
