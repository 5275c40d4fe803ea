package com.rallerex.module.entity;

/**
 * Measurement system of the figures shown. Stored by name, so the names must stay as they are.
 */
public enum Unit {
    US,
    METRUC
}
