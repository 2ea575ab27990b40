/* Stand-in for the host SDK (not the real one): account data shared by the public models. */
package com.moengage.core.model

class AccountMeta(val appId: String) {
    override fun toString() = "AccountMeta(appId='$appId')"
}

open class BaseData(val accountMeta: AccountMeta)
