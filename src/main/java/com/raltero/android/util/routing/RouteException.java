/*
 * Runtime error that carries a numeric router status, read back through getErrorCode.
 */
package com.raltero.android.util.routing;

/**
 * Unchecked error of the auto router, carrying the router's status code.
 */
public class RouteException extends RuntimeException {

    /**
     * Stays 0 unless a subclass sets it.
     */
    protected int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
