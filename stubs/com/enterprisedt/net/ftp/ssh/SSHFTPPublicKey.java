/* Replacement for the edtFTPj/PRO class SSHFTPPublicKey, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;

import java.util.Base64;

/**
 * A server's public key, as SSHFTPValidator reports and accepts it.
 */
public class SSHFTPPublicKey {

    private final SshPublicKey key;

    public SSHFTPPublicKey(SshPublicKey key) {
        this.key = key;
    }

    public SshPublicKey getSshPublicKey() {
        return key;
    }

    /**
     * @return the algorithm name, e.g. "ssh-rsa"
     */
    public String getAlgorithm() {
        return key.getAlgorithmName();
    }

    public String getFingerprint() {
        return key.getFingerprint();
    }

    /**
     * @return the key as one OpenSSH line, "type base64", which
     *         SSHFTPValidator.addKnownHost(String, InputStream) reads back
     */
    public String toOpenSSHString() {
        return key.getAlgorithmName() + " " + Base64.getEncoder().encodeToString(key.getEncoded());
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
