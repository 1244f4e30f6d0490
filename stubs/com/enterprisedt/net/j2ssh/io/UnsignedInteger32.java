/* Replacement for the edtFTPj/PRO class UnsignedInteger32, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.io;

/**
 * An unsigned 32-bit value of the SFTP protocol.
 */
public class UnsignedInteger32 {

    private final long value;

    public UnsignedInteger32(long value) {
        this.value = value & 0xffffffffL;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
