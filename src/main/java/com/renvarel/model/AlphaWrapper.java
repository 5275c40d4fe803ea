/*
 * Contract for objects that return a string through getAlpha.
 */
package com.renvarel.model;

public interface AlphaWrapper {
    public String getAlpha();
}
