/* Replacement for the edtFTPj/PRO class DhGroup14Sha1, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.kex;

/**
 * Name of the diffie-hellman-group14-sha1 key exchange.
 */
public class DhGroup14Sha1 {

    public static final String KEY_EXCHANGE_NAME = "diffie-hellman-group14-sha1";
}
