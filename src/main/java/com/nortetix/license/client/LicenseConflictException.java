/*
 * Checked exception holding the nodes LicenseConflictChecker heard in one listening window once
 * their count reached its threshold.
 */
package com.nortetix.license.client;

import java.util.Collection;

public class LicenseConflictException extends Exception {
    private final Collection<LicenseConflictNode> conflictingAddresses;

    public LicenseConflictException(Collection<LicenseConflictNode> conflictingAddresses) {
        this.conflictingAddresses = conflictingAddresses;
    }

    public Collection<LicenseConflictNode> getConflictingAddresses() {
        return conflictingAddresses;
    }
}
