/* Replacement for the edtFTPj/PRO class KBIPrompt, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.authentication;

/**
 * One prompt of keyboard-interactive authentication, with its response.
 */
public class KBIPrompt {

    private final String prompt;

    private final boolean echo;

    private String response;

    public KBIPrompt(String prompt, boolean echo) {
        this.prompt = prompt;
        this.echo = echo;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean echo() {
        return echo;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return prompt;
    }
}
