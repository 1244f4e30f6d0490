/* Replacement for the edtFTPj/PRO class ExecuteCommandResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of a raw command: endAsync() returns the reply text.
 */
public class ExecuteCommandResult extends AsyncResult<String> {

    private final String command;

    public ExecuteCommandResult(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
