// Stand-in for Chartboost's ShowEvent.
package com.chartboost.sdk.events;

public class ShowEvent {
}
