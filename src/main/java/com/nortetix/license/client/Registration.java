package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.shared.StringUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Registration implements Serializable {
    private static final Logger log = Logger.getLogger(Registration.class.getName());
    private static final long DEMO_TIMEOUT_MILLIS = 2L * 60L * 60L * 1000L;
    private static final String INIT_TIME = "initTime";
    private final byte majorVersion;
    /**
     * The minimum major version that this product requires. This
     * value will be checked against the major version for the
     * license in order to decide whether the license is valid
     * for this product.
     * <p/>
     * We may have code in the product that requires a specific
     * version that was not available in some previous releases.
     * This value prevents us from accepting a license for a
     * product version that will not work. If it is zero or less,
     * we assume the minimum is the same as the major version.
     */
    private final byte minimumMajorVersion;
    private final short storeNumber;
    private final Date majorReleaseDate;
    private final Date buildDate;
    private final String versionName;
    private String licenseKey;
    private String companyName;
    private License cachedLicense;
    private long expirationDate = 0;
    private boolean requireLicenseKey = false;
    private boolean portfolioAllowed = true;
    private boolean fbaPortfolioAllowed = true;

    /**
     * If we fail to register this product, we store the error here
     * so we don't have to try again.
     */
    private InvalidLicenseException storedLicenseError;

    /**
     * Set to true if we use a network license type for this product.
     */
    private boolean networkLicenseCheckRequired = true;
    private long demoTimeoutMillis = DEMO_TIMEOUT_MILLIS;

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public Registration(byte major, byte minimumVersion, String versionName, short storeNumber, Date majorReleaseDate, Date buildDate) {
        if(storeNumber <= 0) {
            throw new IllegalArgumentException("storeNumber must be greater than zero.");
        }
        if(major <= 0) {
            throw new IllegalArgumentException("majorVersion must be greater than zero.");
        }
        this.majorVersion = major;
        this.minimumMajorVersion = minimumVersion;
        this.versionName = versionName;
        this.storeNumber = storeNumber;
        this.majorReleaseDate = majorReleaseDate;
        this.buildDate = buildDate;
    }

    public Registration(byte major, byte minimumVersion, String versionName, short storeNumber, String majorReleaseDate, Date buildDateParam) {
        this(major, minimumVersion, versionName, storeNumber, dateFor(majorReleaseDate), buildDateParam);
    }

    public Registration(DeploymentInfo instance) {
        this(instance.getMajorVersion().byteValue(), instance.getMinimumMajorVersion(), instance.getVersion(), instance.getStoreNumber(), instance.getMajorReleaseDate(), instance.getLicenseCutoffDate());
    }

    @NotNull
    private static Date dateFor(String majorReleaseDate) {
        try {
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(majorReleaseDate);
        } catch(ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean setInfo(String registeredTo, String licenseKey) {
        synchronized(this) {
            if(storedLicenseError != null) {
                if(registeredTo.equals(storedLicenseError.getLicensedTo()) &&
                        licenseKey.equals(storedLicenseError.getLicenseKey())) {
                    //Same combination that failed previously, so don't bother trying again
                    return false;
                }
            }

            if(companyName != null && companyName.equals(registeredTo) &&
                    this.licenseKey != null && this.licenseKey.equals(licenseKey)) {
                //Same combination as previous attempt to register, but no cached error, so we're set.
                //If we tried previously and it failed, then we hit the previous return statement.
                return false;
            }
            //If nothing in the above caused us to bail early, we have a license type that hasn't been
            //tried before, so we should try to process it now.
            setCompanyName(registeredTo);
            setLicenseKey(licenseKey);
            return true;
        }
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
        cachedLicense = null;

        synchronized(this) {
            storedLicenseError = null;
        }
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String key) {
        this.licenseKey = key;
        cachedLicense = null;
        synchronized(this) {
            storedLicenseError = null;
        }
    }

    public byte getMajorVersion() {
        return majorVersion;
    }

    public Date getMajorReleaseDate() {
        return majorReleaseDate;
    }

    public Date getBuildDate() {
        return buildDate;
    }

    public short getStoreNumber() {
        return storeNumber;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getDemoTimeoutMillis() {
        return demoTimeoutMillis;
    }

    public void setDemoTimeoutMillis(long demoTimeoutMillis) {
        this.demoTimeoutMillis = demoTimeoutMillis;
    }

    public void checkLicense() throws InvalidLicenseException {
        synchronized(this) {
            if(storedLicenseError != null) {
                throw storedLicenseError;
            }
        }

        String licenseKey = getLicenseKey();
        String companyName = getCompanyName();

        //A license key must be entered when one is required
        if((licenseKey == null || licenseKey.length() == 0) && requireLicenseKey) {
            throw new InvalidLicenseException("This product must be registered with a valid license key.", licenseKey);
        }

        if(cachedLicense == null) {
            if((licenseKey == null || licenseKey.length() == 0) && (companyName == null || companyName.length() == 0)) {
                this.cachedLicense = createDemoLicense();
            } else {
                this.cachedLicense = createLicense(licenseKey, companyName);
            }
            if(cachedLicense.getVariant() == 0) {
                log.info("Registered successfully with demo license; will run for two hours after launch. (Registration object " + System.identityHashCode(this) + ")");
                if(getExpirationDate() == 0) {
                    setExpirationDate(getInitTime() + getDemoTimeoutMillis());
                    log.log(Level.INFO, "Expiration date " + new Date(getExpirationDate()));
                }
                if(cachedLicense.getExpirationDate() < this.getExpirationDate()) {
                    setExpirationDate(cachedLicense.getExpirationDate());
                }
            } else {
                log.fine("Registered successfully.");
                setExpirationDate(cachedLicense.getExpirationDate());
            }
        }

        boolean isExpired = (System.currentTimeMillis() > expirationDate) ||
                (cachedLicense.getVariant() == 0 && System.currentTimeMillis() < getInitTime());
        //isExpired can go true in the demo setup if the system clock gets turned backwards during a session
        //Make sure the license checked out
        if(cachedLicense.isPortfolio()) {
            if(cachedLicense.getVariant() == 5 && !isFbaPortfolioAllowed()) {
                throw new InvalidLicenseException("This product is not covered by the FBA Portfolio license.", cachedLicense);
            }
            if(cachedLicense.getVariant() != 5 && !isPortfolioAllowed()) {
                throw new InvalidLicenseException("This product is not covered by the Examplesoft Portfolio license.", cachedLicense);
            }
            if(cachedLicense.getVariant() == 0) {
                throw new InvalidLicenseException("Portfolio licenses cannot use DEMO variants", cachedLicense);
            }
            if(cachedLicense.getVersion() != 1) {
                throw new InvalidLicenseException("This Portfolio license has an embedded version of '" + cachedLicense.getVersion() +
                        "'; version must be '1' for Portfolio licenses.", cachedLicense);
            }
        } else {
            if(storeNumber != cachedLicense.getProductCode()) {
                throw new InvalidLicenseException("License key provided is for a different product (expected " + storeNumber + "; found " + cachedLicense.getProductCode() + ")", licenseKey, companyName);
            }
            if(cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < getMinimumMajorVersion()) {
                throw new InvalidLicenseException("License is for an older product version.", licenseKey, companyName);
            }

            if(isExpired) {
                if(cachedLicense.getVariant() == 0) {
                    throw new ExpiredLicenseException("DEMO mode expired! (" + storeNumber + ") You can continue to run in demo mode by restarting FileMaker, or you can register with a valid license key from http://www.examplesoft.example.", cachedLicense.getEncryptedKey());
                }

                throw new ExpiredLicenseException("This license key expired on " + new Date(getExpirationDate()), cachedLicense.getEncryptedKey());
            }
        }

        if(buildDate != null && cachedLicense.getMaxReleaseDate() != 0) {
            if(buildDate.getTime() > cachedLicense.getMaxReleaseDate()) {
                DateFormat df = DateFormat.getDateInstance();//depending on region, this  might be YYYY-MM-DD (ISO 8601), DD-MM-YYYY or MM/DD/YYYY
                throw new ExpiredLicenseException("Your license covers products released up to " + df.format(new Date(cachedLicense.getMaxReleaseDate())) +
                        ", but the release date is " + df.format(buildDate) + ". Renew your license at http://examplesoft.example/renew (order ID " + cachedLicense.getOrderID() + " / registered to " + companyName + ")", cachedLicense.getEncryptedKey());
            }
        }

        if(cachedLicense.getVariant() == 127) {
            throw new BlacklistedLicenseException("This license has been deactivated.", cachedLicense);
        }
    }

    protected License createLicense(String licenseKey, String companyName) throws InvalidLicenseException {
        return new License(licenseKey, companyName);
    }



    protected License createDemoLicense() {
        long initTime = getInitTime();
        return new License(0, storeNumber, (short) majorVersion, (byte) 0, initTime, initTime + getDemoTimeoutMillis(), Long.MAX_VALUE, null, null);
    }

    private String initTimePrefKey() {
        return Registration.class.getName() + INIT_TIME;
    }

    private long getInitTime() {
        Properties properties = System.getProperties();
        Long initTime = (Long) properties.get(initTimePrefKey());
        if(initTime == null) {
            long currentTimeMillis = System.currentTimeMillis();
            properties.put(initTimePrefKey(), currentTimeMillis);
            return currentTimeMillis;
        }
        return initTime;
    }

    public final String getLicenseInfo() {
        try {
            checkLicense();
            return getLicenseInfo(cachedLicense, expirationDate);
        } catch(InvalidLicenseException e) {
            log.log(Level.WARNING, "Invalid license", e);
            return e.getMessage();
        }
    }

    public String getLicenseInfo(License license, long expirationDate) {
        StringBuilder result = new StringBuilder();
        result.append("Major Version: ").append(getMajorVersion()).append(StringUtils.CR);
        result.append("Type: ").append(license.getVariantName()).append(StringUtils.CR);
        result.append("Registered To: ").append(license.getRegisteredTo()).append(StringUtils.CR);
        if(expirationDate != Long.MAX_VALUE) {
            String expirationLabel = license.isPortfolio() ? "Portfolio renewal date: " : "Expires on: ";
            result.append(expirationLabel).append(DateFormat.getDateTimeInstance().format(new Date(expirationDate))).append(StringUtils.CR);
        }

        return result.toString();
    }

    @NotNull
    public License getLicense() throws InvalidLicenseException {
        if( cachedLicense == null ) {
            try {
                checkLicense();
            } catch( InvalidLicenseException e ) {
                throw e;
            }
        }
        return cachedLicense;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    private void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isRequireLicenseKey() {
        return requireLicenseKey;
    }

    public void setRequireLicenseKey(boolean requireLicenseKey) {
        this.requireLicenseKey = requireLicenseKey;
    }

    private boolean isPortfolioAllowed() {
        return portfolioAllowed;
    }

    public void setPortfolioAllowed(boolean portfolioAllowed) {
        this.portfolioAllowed = portfolioAllowed;
    }

    public boolean isFbaPortfolioAllowed() {
        return fbaPortfolioAllowed;
    }

    public void setFbaPortfolioAllowed(boolean fbaPortfolioAllowed) {
        this.fbaPortfolioAllowed = fbaPortfolioAllowed;
    }

    public synchronized void storeLicenseError(@Nullable InvalidLicenseException e) {
        this.storedLicenseError = e;
    }

    public boolean isDemo() {
        return this.cachedLicense != null && cachedLicense.getVariant() == 0;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Registration that = (Registration) o;

        if(fbaPortfolioAllowed != that.fbaPortfolioAllowed) return false;
        if(majorVersion != that.majorVersion) return false;
        if(minimumMajorVersion != that.minimumMajorVersion) return false;
        if(networkLicenseCheckRequired != that.networkLicenseCheckRequired) return false;
        if(portfolioAllowed != that.portfolioAllowed) return false;
        if(requireLicenseKey != that.requireLicenseKey) return false;
        if(storeNumber != that.storeNumber) return false;
        if(!Objects.equals(companyName, that.companyName)) return false;
        if(!Objects.equals(licenseKey, that.licenseKey)) return false;
        if(!Objects.equals(majorReleaseDate, that.majorReleaseDate)) return false;
        if(!Objects.equals(versionName, that.versionName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = majorVersion;
        result = 31 * result + (int) minimumMajorVersion;
        result = 31 * result + (int) storeNumber;
        result = 31 * result + (majorReleaseDate != null ? majorReleaseDate.hashCode() : 0);
        result = 31 * result + (versionName != null ? versionName.hashCode() : 0);
        result = 31 * result + (licenseKey != null ? licenseKey.hashCode() : 0);
        result = 31 * result + (companyName != null ? companyName.hashCode() : 0);
        result = 31 * result + (requireLicenseKey ? 1 : 0);
        result = 31 * result + (portfolioAllowed ? 1 : 0);
        result = 31 * result + (fbaPortfolioAllowed ? 1 : 0);
        result = 31 * result + (networkLicenseCheckRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Registration{" +
                "storeNumber=" + storeNumber +
                ", majorVersion=" + majorVersion +
                ", versionName='" + versionName + '\'' +
                ", companyName='" + companyName + '\'' +
                '}';
    }

    /**
     * Set to true if we use a network license type for this product.
     */
    public boolean isNetworkLicenseCheckRequired() {
        return networkLicenseCheckRequired;
    }

    /**
     * Set to true if we use a network license type for this product.
     */
    public void setNetworkLicenseCheckRequired(boolean networkLicenseCheckRequired) {
        this.networkLicenseCheckRequired = networkLicenseCheckRequired;
    }

    /**
     * The minimum major version that this product requires. This
     * value will be checked against the major version for the
     * license in order to decide whether the license is valid
     * for this product.
     *
     * We may have code in the product that requires a specific
     * version that was not available in some previous releases.
     * This value prevents us from accepting a license for a
     * product version that will not work. If it is zero or less,
     * we assume the minimum is the same as the major version.
     *
     */
    public byte getMinimumMajorVersion() {
        return minimumMajorVersion <= 0 ? majorVersion : minimumMajorVersion;
    }
}
