// Stand-in for the outside common library's device facts under their older name (see DefaultDeviceInfoProvider).
package com.heytap.common.impl

typealias DeviceImpl = com.heytap.common.device.DefaultDeviceInfoProvider
