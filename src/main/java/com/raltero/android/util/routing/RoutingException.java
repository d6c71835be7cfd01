/*
 * Adds the only setter for the inherited error code, so the code is set after construction.
 */
package com.raltero.android.util.routing;

/**
 * Thrown by RouteOptimizer with the code that stopped the route: 99 for no boat speed and no
 * polar, otherwise the router's status.
 */
public class RoutingException extends RouteException {

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
