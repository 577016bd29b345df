package com.sunmi.peripheral.printer;

/** Stand-in for the built-in printer service's binding failure. */
public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
