package com.heytap.nearx.cloudconfig.update

typealias DirConfig = ConfigStore
