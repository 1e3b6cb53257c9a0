// Stand-in for Chartboost's RewardEvent.
package com.chartboost.sdk.events;

public class RewardEvent {
}
