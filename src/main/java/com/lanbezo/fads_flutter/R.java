package com.lanbezo.fads_flutter;

public final class R {
}
