/*
 * World view; getId is matched against per-world sleeper keys and getName appears only in debug
 * logs.
 */
package com.misanix.api;

public interface WorldRef {
    String getId();

    String getName();
}
