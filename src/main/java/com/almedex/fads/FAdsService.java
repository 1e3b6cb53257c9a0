package com.almedex.fads;

/**
 * The analytics service that an event is meant for.
 */
enum FAdsService {
    FIREBASE
}
