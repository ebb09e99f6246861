// Stand-in for the outside HTTP SDK's net detector factory: a DetectorManager for the product, on the center's IO pool.
package com.heytap.nearx.tap

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.http.detector.DetectorManager
import com.heytap.nearx.taphttp.core.HeyCenter

object NetDetectorFactory {
    @JvmStatic
    fun create(context: Context, productId: String, cloudConfig: CloudConfig): DetectorManager =
        DetectorManager(context.applicationContext ?: context, productId, cloudConfig, HeyCenter.IOExcPool)
}
