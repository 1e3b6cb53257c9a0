package com.example.system_info_plus;

public final class R {}
