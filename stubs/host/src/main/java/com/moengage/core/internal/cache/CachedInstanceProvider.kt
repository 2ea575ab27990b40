/* Stand-in for the host SDK (not the real one): one object per instance id, made on first use. */
package com.moengage.core.internal.cache

class CachedInstanceProvider<T> {
    private val instances = mutableMapOf<String, T>()

    @Synchronized
    fun getOrPut(instanceId: String, creator: () -> T): T = instances.getOrPut(instanceId, creator)

    @Synchronized
    fun removeInstance(instanceId: String) {
        instances.remove(instanceId)
    }
}
