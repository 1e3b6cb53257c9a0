package com.dorratro.player_prefs;

public final class R {
}
