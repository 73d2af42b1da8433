/*
 * Zone fetch outcome: a 304 yields a null response but keeps an etag.
 */
package com.calsatix.sdk.geofence

data class GeofenceFetchResult(val response: ZonesResponse?, val etag: String?)
