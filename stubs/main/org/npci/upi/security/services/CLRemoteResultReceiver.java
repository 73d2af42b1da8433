// Stand-in for NPCI's CL library result receiver: the framework's ResultReceiver through which the library answers a call.
package org.npci.upi.security.services;

import android.os.Handler;
import android.os.ResultReceiver;

public class CLRemoteResultReceiver extends ResultReceiver {
    /** Key of the answer in the result bundle. */
    public static final String a = "result";

    public CLRemoteResultReceiver(Handler handler) {
        super(handler);
    }
}
