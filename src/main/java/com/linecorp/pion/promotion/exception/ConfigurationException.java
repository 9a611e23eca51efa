/*
 * Checked exception that carries only the message its thrower supplies.
 */
package com.linecorp.pion.promotion.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
