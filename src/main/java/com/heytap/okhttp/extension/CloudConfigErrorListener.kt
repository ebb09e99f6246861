/*
 * Passes unexpected exceptions reported by CloudConfig on to the IUnexpectedCallback component
 * registered on the HeyCenter.
 */
package com.heytap.okhttp.extension

import com.heytap.common.iinterface.IUnexpectedCallback
import com.heytap.nearx.cloudconfig.api.ConfigLogic
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * CloudConfig配置下发 CloudConfig 错误回调
 */
internal class CloudConfigErrorListener(
    private val center: HeyCenter
) : ConfigLogic {
    /**
     * The callback is looked up at the moment of each error, so if none is registered yet,
     * getComponent yields null and the exception is dropped.
     */
    override fun onUnexpectedException(msg: String, throwable: Throwable) {
        center.getComponent(IUnexpectedCallback::class.java)?.onUnexpectedException(msg, throwable)
    }
}
