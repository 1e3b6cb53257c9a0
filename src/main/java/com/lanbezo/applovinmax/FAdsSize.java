package com.lanbezo.applovinmax;

/**
 * The banner size FAdsParams keeps next to its banner delays; nothing reads a member of it yet.
 */
public class FAdsSize {
}
