package com.prilalio.nav.data.remote

/** Any non-2xx or transport failure from the gateway. */
class GatewayException(message: String) : Exception(message)
