/*
 * Lists the two deployment modes; code compares FMType.ENVIRONMENT with WebService to decide
 * whether to call the host.
 */
package com.nortetix.fmkit.types;

public enum Environment {
    Plugin, WebService
}
