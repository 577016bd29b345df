/*
 * Thrown by printer ports when there is no link or a transfer fails.
 */
package com.sunmi.externalprinterlibrary.api;

public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
