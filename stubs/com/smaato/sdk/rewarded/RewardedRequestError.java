// Stand-in for Smaato's rewarded request error (the Smaato SDK can't be had here).
package com.smaato.sdk.rewarded;

public class RewardedRequestError {
}
