// Stand-in for the outside common library's app environment, held as the IEnvironment service.
package com.heytap.common.impl

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.iinterface.IEnvironment

class EnvironmentImpl(val context: Context, val logger: Logger) : IEnvironment
