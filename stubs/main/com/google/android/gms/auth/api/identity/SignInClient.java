// Stand-in for Play services' sign-in client, phone number hint only: the hint is an activity that answers
// with the chosen number in its result; no number is made up here.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {
    public static final String ACTION_PHONE_NUMBER_HINT = "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Task<PendingIntent> getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest request) {
        // This task always succeeds, while Play services' may fail.
        return Tasks.forResult(PendingIntent.getActivity(context, 0, new Intent(ACTION_PHONE_NUMBER_HINT), PendingIntent.FLAG_IMMUTABLE));
    }

    public String getPhoneNumberFromIntent(Intent data) {
        String number = data.getStringExtra(EXTRA_PHONE_NUMBER);
        // A missing number throws IllegalArgumentException here, while Play services throws
        // ApiException.
        if (number == null) throw new IllegalArgumentException("The hint result holds no phone number");
        return number;
    }
}
