package com.lanbezo.admobmediation

/** The banner bidders' cache that FAdsParams holds. */
class AdPlacement
