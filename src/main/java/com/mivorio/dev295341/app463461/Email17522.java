/*
 * Reads an address, subject and body from string resources, opens an email through
 * IntentHelper.sendEmail, then logs an Email event with address and subject plus an Email action.
 */
package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.content.res.Resources;

public class Email17522 {
    public void runIntent(Context parentActivity) {
        // Resources come from the application context, while sendEmail still receives the activity
        // itself.
        final Context appContext = parentActivity.getApplicationContext();
        final Resources resources = appContext.getResources();
        final String address = resources.getString(R.string.Email17522_address);
        final String subject = resources.getString(R.string.Email17522_subject);
        IntentHelper.sendEmail(parentActivity, address, subject, resources.getString(R.string.Email17522_text));
        Analytics.logEvent("Email", address, subject);
        Analytics.logAction("Email");
    }
}
