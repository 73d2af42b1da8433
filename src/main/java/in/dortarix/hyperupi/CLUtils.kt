/*
 * Forwards the UPI bridge's credential-library calls to CLServices in two ways. The compute-style
 * calls hand their string straight back to the caller. The request-style calls return nothing and
 * later answer the web view through reply, once CLServices hands a result to the receiver. Nothing
 * is kept between calls.
 */
package `in`.dortarix.hyperupi

import android.app.Activity
import android.os.Bundle
import `in`.dortarix.hyper.core.BridgeComponents
import org.npci.upi.security.services.CLRemoteResultReceiver
import org.npci.upi.security.services.CLServices

/**
 * Hands UPIBridge's CL calls to NPCI's CL library. The answer of a call that takes no callback
 * argument reaches the web view under the call's own name.
 */
class CLUtils(private val bridgeComponents: BridgeComponents) {

    fun generateRandom(): String = CLServices.random()

    fun getClVersion(): String = CLServices.a

    /**
     * These calls pass their own method name as the first argument to compute, and null arguments
     * are handed on as they are.
     */
    fun decodeNPCIXmlKeys(xmlKeys: String?): String = CLServices.compute("decodeNPCIXmlKeys", xmlKeys)

    fun generateTrustCred(vpa: String?, credSalt: String?): String = CLServices.compute("generateTrustCred", vpa, credSalt)

    fun populateHMAC(vpa: String?, accountNumber: String?, ifscCode: String?, credentialBlock: String?): String =
        CLServices.compute("populateHMAC", vpa, accountNumber, ifscCode, credentialBlock)

    /**
     * The answer comes later under the callback name "getChallenge", as it does for every request
     * here unless a callback is given.
     */
    fun getChallenge(vpa: String?, credLength: String?, credType: String?) = request("getChallenge", vpa, credLength, credType)

    fun getCredentials(vpa: String?, accountNumber: String?, ifscCode: String?, credName: String?, credValue: String?, credType: String?, credLength: String?, credSalt: String?, credChallenge: String?) =
        request("getCredentials", vpa, accountNumber, ifscCode, credName, credValue, credType, credLength, credSalt, credChallenge)

    fun isUpiLiteBound(vpa: String?, credLength: String?, credType: String?, credSalt: String?) =
        request("isUpiLiteBound", vpa, credLength, credType, credSalt)

    fun isUpiLiteSupported(vpa: String?) = request("isUpiLiteSupported", vpa)

    fun getUPILiteBalance(vpa: String?, accountNumber: String?, ifscCode: String?, credentialBlock: String?) =
        request("getUPILiteBalance", vpa, accountNumber, ifscCode, credentialBlock)

    fun registerApp(vpa: String?, credLength: String?, credType: String?, credSalt: String?, credentialBlock: String?) =
        request("registerApp", vpa, credLength, credType, credSalt, credentialBlock)

    /**
     * This is the only request with its own callback: the answer goes to the given callback name,
     * not to "unbindNPCICL".
     */
    fun unbindNPCICL(callback: String) = request("unbindNPCICL", callback = callback)

    fun unBindDevice(vpa: String?, accountNumber: String?, ifscCode: String?, credentialBlock: String?) =
        request("unBindDevice", vpa, accountNumber, ifscCode, credentialBlock)

    fun registerUPILiteState(vpa: String?, accountNumber: String?, ifscCode: String?, credentialBlock: String?, upiLiteTag: String?) =
        request("registerUPILiteState", vpa, accountNumber, ifscCode, credentialBlock, upiLiteTag)

    fun registerUPILiteOnboarding(vpa: String?, accountNumber: String?, ifscCode: String?, credBlock: String?, upiLiteTag: String?) =
        request("registerUPILiteOnboarding", vpa, accountNumber, ifscCode, credBlock, upiLiteTag)

    /**
     * The varargs reach CLServices.request as a String array, in the order the caller gave them.
     */
    private fun request(name: String, vararg args: String?, callback: String = name) {
        CLServices.request(name, args, object : CLRemoteResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // Only RESULT_OK counts as success, and any other code is sent as an error. A null
                // result bundle sends null data.
                bridgeComponents.reply(callback, resultCode == Activity.RESULT_OK, resultData?.getString(CLRemoteResultReceiver.a))
            }
        })
    }
}
