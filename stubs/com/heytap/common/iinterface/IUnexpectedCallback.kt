// Stand-in for the outside common library's callback that the app gives for errors the SDK did not expect.
package com.heytap.common.iinterface

interface IUnexpectedCallback {
    fun onUnexpectedException(msg: String, throwable: Throwable)
}
