package com.ixletra.cfbscansdk;

/**
 * Integer error codes of the scanner package, held as public constants.
 */
public class ErrorCodes {
    public static final int CFBErrorCodeConfigSetupError = 1001;
    public static final int CFBErrorCodeScannerSetupError = 1002;
    public static final int CFBErrorCodeRequestError = 1003;
}
