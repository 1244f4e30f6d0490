/* Replacement for the edtFTPj/PRO interface ChannelEventListener, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.connection;

/**
 * Listener for the events of an SSH channel; the callers only pass it on.
 */
public interface ChannelEventListener {
}
