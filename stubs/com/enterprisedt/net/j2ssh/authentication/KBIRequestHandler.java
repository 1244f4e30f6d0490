/* Replacement for the edtFTPj/PRO interface KBIRequestHandler, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.authentication;

/**
 * Answers the prompts of keyboard-interactive authentication.
 */
public interface KBIRequestHandler {

    /**
     * Sets a response on each prompt it can answer.
     */
    void processPrompts(String name, String instruction, KBIPrompt[] prompts);
}
