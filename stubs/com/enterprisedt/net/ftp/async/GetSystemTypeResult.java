/* Replacement for the edtFTPj/PRO class GetSystemTypeResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of asking for the system type: endAsync() returns it.
 */
public class GetSystemTypeResult extends AsyncResult<String> {

    public GetSystemTypeResult() {
    }
}
