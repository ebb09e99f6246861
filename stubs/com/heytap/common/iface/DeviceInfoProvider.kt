// Stand-in for the outside device interface: the device facts HTTP DNS sends and keys its cache by.
package com.heytap.common.iface

interface DeviceInfoProvider {
    /** The mobile network operator, "" when none. */
    val carrier: String?
    /** The device group id the app gives. */
    val adg: String
    val model: String
    val osVersion: String
}
