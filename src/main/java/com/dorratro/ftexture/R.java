package com.dorratro.ftexture;

public final class R {
}
