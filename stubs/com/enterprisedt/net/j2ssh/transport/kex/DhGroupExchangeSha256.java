/* Replacement for the edtFTPj/PRO class DhGroupExchangeSha256, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.kex;

/**
 * Name of the diffie-hellman-group-exchange-sha256 key exchange.
 */
public class DhGroupExchangeSha256 {

    public static final String KEY_EXCHANGE_NAME = "diffie-hellman-group-exchange-sha256";
}
