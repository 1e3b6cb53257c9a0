package com.lanbezo.fadscontroler;

public final class BuildConfig {
}
