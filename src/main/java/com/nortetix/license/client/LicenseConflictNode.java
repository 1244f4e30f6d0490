/*
 * Holds the name and address of another host announcing the same license key; both are fixed when
 * the object is built, and toString falls back to "unknown address" when the address is null.
 */
package com.nortetix.license.client;

import java.net.InetAddress;

/**
 * Another host on the network that announces the same license key.
 */
public class LicenseConflictNode {
  private final String nodeName;
  private final InetAddress address;

  public LicenseConflictNode(String nodeName, InetAddress address) {
    this.nodeName = nodeName;
    this.address = address;
  }

  public String getNodeName() {
    return nodeName;
  }

  public InetAddress getAddress() {
    return address;
  }

  @Override
  public String toString() {
    return nodeName + " (" + (address == null ? "unknown address" : address.getHostAddress()) + ")";
  }
}
