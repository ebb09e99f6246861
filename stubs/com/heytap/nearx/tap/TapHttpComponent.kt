// Stand-in for the outside HTTP SDK's component that HeyCenter holds as its IHttpComponent service.
package com.heytap.nearx.tap

import com.heytap.common.iinterface.IHttpComponent

class TapHttpComponent : IHttpComponent
