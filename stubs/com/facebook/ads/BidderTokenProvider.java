// Stand-in for Meta Audience Network's bidder token: one token for this install, kept in the app's
// preferences.
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.facebook.ads", Context.MODE_PRIVATE);
        String token = preferences.getString("bidder_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("bidder_token", token).apply();
        }
        return token;
    }
}
