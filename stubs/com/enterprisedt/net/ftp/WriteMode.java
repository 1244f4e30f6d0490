/* Replacement for the edtFTPj/PRO class WriteMode, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * How a transfer writes its destination: replace it, add to its end, or continue an interrupted transfer.
 */
public enum WriteMode {
    OVERWRITE,
    APPEND,
    RESUME
}
