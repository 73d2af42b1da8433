// Stand-in for Play services' TrustedTime client factory (obfuscated as F8.c_2): a task giving a client.
package F8;

import android.content.Context;
import android.os.SystemClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class c_2 {
    private c_2() {}

    /** The client's time signal is the device clock read now, carried forward by the monotonic clock. */
    public static Task<d_2> a(Context context) {
        return Tasks.forResult(new d_2(System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }
}
