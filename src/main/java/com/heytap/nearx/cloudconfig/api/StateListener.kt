package com.heytap.nearx.cloudconfig.api

typealias StateListener = ConfigStateListener
