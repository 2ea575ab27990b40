/* Stand-in for the host SDK (not the real one): thrown when the account or SDK may not call the server. */
package com.moengage.core.internal.exception

class NetworkRequestDisabledException(message: String) : Exception(message)
