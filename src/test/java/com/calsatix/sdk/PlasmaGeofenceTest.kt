/*
 * Tests geofencing against the mock server. Setup grants fine location, seeds a last-known fix and
 * identifies the person. It then answers the zones endpoint, so startGeofencing fetches two zones
 * and registers them under the "plasma:" prefix. Each test then drives refreshes or teardown
 * through setLocation, re-initialization, a person change, stopGeofencing, boot and receiver
 * broadcasts, and logout. Each one asserts both the set of registered request ids and the exact
 * count of zone requests.
 */
package com.calsatix.sdk

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.calsatix.sdk.geofence.GeofenceStore
import com.calsatix.sdk.geofence.PlasmaGeofenceReceiver
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testsupport.Js

class PlasmaGeofenceTest : PlasmaTest() {
    private val zones = "/api/sdk/geofence/zones"

    /**
     * Every zone shares one centre, and only the id and radius change, so a refetch that returns
     * new zones changes only the registered id set.
     */
    private fun zone(id: String, radius: Int = 100) = """{"geofence_id":"$id","lat":12.0,"lon":77.0,"radius_m":$radius}"""

    private fun registered() = GeofencingClient.registeredGeofences(app).keys

    private fun fix(lat: Double, lon: Double, time: Long = 1) = Location("gps").apply { latitude = lat; longitude = lon; this.time = time }

    /**
     * Turns the callback of startGeofencing into a return value by polling until the callback has
     * run.
     */
    private fun start(): Result<Unit> {
        var result: Result<Unit>? = null
        plasma.startGeofencing { result = it }
        Js.waitFor { result != null }
        return result!!
    }

    @Before
    fun startGeofencing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This fix is the source of the query lat=12.0&lon=77.0 that the last assertion of the
        // setup checks.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", fix(12.0, 77.0))
        identify()
        // The ETag g1 sent here comes back later as If-None-Match on a conditional refetch.
        respond(zones, json("""{"zones":[${zone("z1")},${zone("z2")}],"refresh_after_sec":600}""").setHeader("ETag", "g1"))
        assertTrue(start().isSuccess)
        assertEquals(setOf("plasma:z1", "plasma:z2"), registered())
        assertEquals("lat=12.0&lon=77.0", sent(zones)[0].requestUrl!!.encodedQuery)
    }

    @Test
    fun zonesRefreshOnLocationByThrottleDistanceExpiryAndPersonAndStop() {
        // A far move right after the initial fetch sends nothing, because waitSent(zones, 1) below
        // still sees only the setup request.
        plasma.setLocation(30.0, 77.0)
        initialize()
        // After re-initialization, a 0.001-degree move also sends nothing.
        plasma.setLocation(12.001, 77.0)
        waitSent(zones, 1)
        initialize()
        // After another re-initialization, a 1-degree move refetches with the stored ETag and the
        // new position, and the server answers 304.
        respond(zones, MockResponse().setResponseCode(304))
        plasma.setLocation(13.0, 77.0)
        val moved = waitSent(zones, 2)[1]
        assertEquals("g1", moved.getHeader("If-None-Match"))
        assertEquals("lat=13.0&lon=77.0", moved.requestUrl!!.encodedQuery)

        initialize()
        // Backdating last_refresh_at to 1 makes the refresh window count as expired, so a move to
        // the same position still fetches a third time.
        app.getSharedPreferences("com.calsatix.sdk.geofence", 0).edit().putLong("last_refresh_at", 1).commit()
        respond(zones, json("""{"zones":[${zone("z2", 150)},${zone("z3")}]}"""))
        plasma.setLocation(13.0, 77.0)
        waitSent(zones, 3)
        // The answer drops z1 and adds z3, so registration follows the server's list exactly.
        Js.waitFor { registered() == setOf("plasma:z2", "plasma:z3") }

        respond(zones, json("""{"zones":[${zone("z4")}]}"""))
        // A person change refetches under the new x-person-id, and registration is replaced by z4
        // alone.
        plasma.setPersonId("p2")
        assertEquals("p2", waitSent(zones, 4)[3].getHeader("x-person-id"))
        Js.waitFor { registered() == setOf("plasma:z4") }

        // Stopping clears both the registrations and the stored zones, and a later far move sends
        // no fifth request.
        plasma.stopGeofencing()
        Js.waitFor { registered().isEmpty() && GeofenceStore(app).zones().isEmpty() }
        initialize()
        plasma.setLocation(40.0, 77.0)
        waitSent(zones, 4)
    }

    @Test
    fun bootRestoresZonesTransitionsAreReportedAndUnavailabilityDropsZones() {
        // Removing the registrations directly leaves only the stored zones, so the boot broadcast
        // has to re-register them from storage.
        LocationServices.getGeofencingClient(app).removeGeofences(listOf("plasma:z1", "plasma:z2"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Js.waitFor { registered() == setOf("plasma:z1", "plasma:z2") }

        // Transition 2 is GEOFENCE_TRANSITION_EXIT, reported below as "exit". The id "other" lacks
        // the prefix and is skipped, while the other two are reported with the prefix stripped.
        app.sendBroadcast(Intent(app, PlasmaGeofenceReceiver::class.java)
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, 2)
            .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayOf("plasma:z1", "other", "plasma:z2"))
            .putExtra(GeofencingEvent.EXTRA_LOCATION, fix(12.5, 77.5, 5000)))
        val reports = waitSent("/userengage/sdk/geofence/event", 2).map { body(it) }
        assertEquals(listOf("z1", "z2"), reports.map { it.getString("geofence_id") })
        // The ts value 5000 comes from the time of the event's location, not from the clock.
        assertEquals("exit|12.5|5000", reports[0].run { "${getString("action")}|${getDouble("lat")}|${getLong("ts")}" })
        assertEquals("p1", sent("/userengage/sdk/geofence/event")[0].getHeader("x-person-id"))

        // Error code 1000 is GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, and receiving it empties
        // the zone store.
        app.sendBroadcast(Intent(app, PlasmaGeofenceReceiver::class.java).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000))
        Js.waitFor { GeofenceStore(app).zones().isEmpty() }
    }

    @Test
    fun logoutStopsGeofencingAndStartFailsWithoutAPersonOrPermission() {
        plasma.logout()
        Js.waitFor { registered().isEmpty() }
        // Logout unregisters every zone, and starting again without a person id fails.
        assertTrue(start().exceptionOrNull()!!.message!!.contains("no person id"))
        plasma.setPersonId("p1")
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(start().exceptionOrNull()!!.message!!.contains("ACCESS_FINE_LOCATION is not granted"))
        // Neither failed start fetched zones, so only the setup request exists.
        waitSent(zones, 1)
    }
}
