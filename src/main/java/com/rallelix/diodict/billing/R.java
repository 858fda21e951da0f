package com.rallelix.diodict.billing;

public final class R {
    private R () {}
}
