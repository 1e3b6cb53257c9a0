// Stand-in for Chartboost's ImpressionEvent.
package com.chartboost.sdk.events;

public class ImpressionEvent {
}
