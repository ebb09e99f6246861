// Stand-in for the outside common library's HTTP component service type (the center holds one; no member is read).
package com.heytap.common.iinterface

interface IHttpComponent
