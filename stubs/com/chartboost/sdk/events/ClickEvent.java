// Stand-in for Chartboost's ClickEvent.
package com.chartboost.sdk.events;

public class ClickEvent {
}
