/*
 * Severity names, sent as text through name() in NELO log requests.
 */
package com.linecorp.pion.promotion.internal.enumeration;

/**
 * Level of a log sent to the NELO collector, from least to most severe.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
