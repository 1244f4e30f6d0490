/* Replacement for the edtFTPj/PRO class SSHAuthPrompt, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssh;

/**
 * A response for keyboard-interactive prompts that contain the prompt text
 * (compared ignoring case).
 */
public class SSHAuthPrompt {

    private final String prompt;

    private final String response;

    public SSHAuthPrompt(String prompt, String response) {
        this.prompt = prompt;
        this.response = response;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getResponse() {
        return response;
    }
}
