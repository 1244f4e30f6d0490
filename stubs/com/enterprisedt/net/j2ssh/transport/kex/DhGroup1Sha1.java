/* Replacement for the edtFTPj/PRO class DhGroup1Sha1, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.kex;

/**
 * Name of the diffie-hellman-group1-sha1 key exchange.
 */
public class DhGroup1Sha1 {

    public static final String KEY_EXCHANGE_NAME = "diffie-hellman-group1-sha1";
}
