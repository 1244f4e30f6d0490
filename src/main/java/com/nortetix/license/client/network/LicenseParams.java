/*
 * Holds the settings that the license client's network classes read when checking a license. The
 * fields are final and package-private, so classes in this package, such as the offline model,
 * read them directly instead of through getters. Equality and hashing cover all eight fields, so
 * two instances built from the same settings compare equal and hash alike.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

public class LicenseParams {
    final String extraInfo;
    final boolean keepConnectionOpen;
    final String fmEnvironment;
    /**
     * Read by the offline model as whole days allowed since the license was last cached. A value
     * of 0 makes every offline check fail.
     */
    final int maxDaysOffline;
    final boolean updateFromDatabaseOnEveryRequest;
    /**
     * The reference is final, but the offline model still changes this object by setting a cached
     * license key on it, and it builds its storage keys from the object's store number.
     */
    final Registration registration;
    final boolean requireNetworkOnActivation;
    final boolean readResponse;

    public LicenseParams(Registration registration, String extraInfo, boolean keepConnectionOpen, String fmEnvironment, int maxDaysOffline, boolean updateFromDatabaseOnEveryRequest, boolean requireNetworkOnActivation, boolean readResponse) {
        this.registration = registration;
        this.extraInfo = extraInfo;
        this.keepConnectionOpen = keepConnectionOpen;
        this.fmEnvironment = fmEnvironment;
        this.maxDaysOffline = maxDaysOffline;
        this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
        this.requireNetworkOnActivation = requireNetworkOnActivation;
        this.readResponse = readResponse;
    }

    public String toString() {
        return "LicenseParams{" +
                "extraInfo='" + extraInfo + '\'' +
                ", keepConnectionOpen=" + keepConnectionOpen +
                ", fmEnvironment='" + fmEnvironment + '\'' +
                ", maxDaysOffline=" + maxDaysOffline +
                ", updateFromDatabaseOnEveryRequest=" + updateFromDatabaseOnEveryRequest +
                ", registration=" + registration +
                '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseParams params = (LicenseParams) o;

        // The primitive fields are compared first because those checks are cheap, and the object
        // fields come after them.
        if (keepConnectionOpen != params.keepConnectionOpen) return false;
        if (maxDaysOffline != params.maxDaysOffline) return false;
        if (updateFromDatabaseOnEveryRequest != params.updateFromDatabaseOnEveryRequest) return false;
        if (requireNetworkOnActivation != params.requireNetworkOnActivation) return false;
        if (readResponse != params.readResponse) return false;
        // This is a null-safe comparison: two null values count as equal, while a null against a
        // non-null value is unequal.
        if (extraInfo != null ? !extraInfo.equals(params.extraInfo) : params.extraInfo != null) return false;
        if (fmEnvironment != null ? !fmEnvironment.equals(params.fmEnvironment) : params.fmEnvironment != null)
            return false;

        return registration != null ? registration.equals(params.registration) : params.registration == null;
    }

    public int hashCode() {
        // Folds the same eight fields as equals into one value with the usual multiplier of 31. A
        // null field adds 0 and a true boolean adds 1, so objects that are equal always produce
        // equal hashes.
        int result = extraInfo != null ? extraInfo.hashCode() : 0;
        result = 31 * result + (keepConnectionOpen ? 1 : 0);
        result = 31 * result + (fmEnvironment != null ? fmEnvironment.hashCode() : 0);
        result = 31 * result + maxDaysOffline;
        result = 31 * result + (updateFromDatabaseOnEveryRequest ? 1 : 0);
        result = 31 * result + (registration != null ? registration.hashCode() : 0);
        result = 31 * result + (requireNetworkOnActivation ? 1 : 0);
        result = 31 * result + (readResponse ? 1 : 0);
        return result;
    }

}
