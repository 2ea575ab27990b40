/* Stand-in for the host SDK (not the real one): what the host calls on the cards UI module. */
package com.moengage.core.internal.cards.ui

import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance

interface CardUIHandler {
    fun getModuleInfo(): List<ModuleInfo>
    fun setup(sdkInstance: SdkInstance)
}
