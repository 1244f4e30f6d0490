/* Replacement for the edtFTPj/PRO class DhGroupExchangeSha1, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.kex;

/**
 * Name of the diffie-hellman-group-exchange-sha1 key exchange.
 */
public class DhGroupExchangeSha1 {

    public static final String KEY_EXCHANGE_NAME = "diffie-hellman-group-exchange-sha1";
}
