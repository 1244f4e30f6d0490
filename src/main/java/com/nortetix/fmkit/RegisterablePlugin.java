/*
 * Gates plugin functions behind a license check. The constructor builds a Registration from
 * deployment.properties, or from getVersion() and getStoreNumber() when that file is absent.
 * getRegistration() merges the key and company name from per-class user preferences the first time
 * it runs. invokeFunction() checks the license, web and portfolio rules before delegating to the
 * superclass, and retries once after registrationDidChange() when the failure allows a retry.
 * register() validates a key on a separate candidate Registration before copying it into the live
 * one. registrationDidChange() starts background conflict or network checks whose failures are
 * stored on the registration instead of thrown.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseConflictChecker;
import com.nortetix.license.client.LicenseConflictException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.util.PropertiesHolder;

import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

@SuppressWarnings("unused")
public abstract class RegisterablePlugin extends NortetixPlugin {
	private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());
	private final String name;
	private final String shortName;
	private final String productCode;
	private Registration registration;
	/**
	 * Node for the concrete subclass's package; keys are prefixed with the subclass name, so
	 * several plugins sharing a package keep separate credentials.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(getClass());
	protected static final String LICENSE_KEY = "licenseKey";
	protected static final String COMPANY_NAME = "companyName";
	/**
	 * Set to false once defaultRegister() has completed without an exception.
	 */
	private boolean showLicenseKey = true;
	private Thread licenseCheckThread;
	/**
	 * Cached result of the application-version probe in checkWebAccess(); null means not yet
	 * known, and it stays null if the probe fails, so the next call probes again.
	 */
	private Boolean isWPE = null;
	/**
	 * Guards the one-time load of stored credentials in getRegistration().
	 */
	private boolean didReadPrefs = false;
	/**
	 * Last key and company pair that passed register(); repeating the same pair skips
	 * revalidation.
	 */
	private String lastSuccessfulLicenseKey;
	private String lastSuccessfulCompanyName;
	/**
	 * Runtime description handed to LicenseParams; null until init() runs.
	 */
	private String fmEnvironment;
	/**
	 * Assigned only when registrationDidChange() finds a network check is required; shutdown()
	 * closes it.
	 */
	private LicensePluginModel licensePluginModel;

	protected RegisterablePlugin() {
		Registration newReg;
		String _name = null;
		String _shortName = null;
		String _productCode = null;
		try {
			DeploymentInfo deploymentInfo = DeploymentInfo.getForClass(
					getClass());
			_name = deploymentInfo.getName();
			_shortName = deploymentInfo.getShortName();
			_productCode = deploymentInfo.getProductCode();
			log.info(_name + " version: " + deploymentInfo.getSummary());
			log.info("Plugin instance ID " + System.identityHashCode(this));
			newReg = new Registration(deploymentInfo);
		}
		catch (IllegalStateException e) {
			// Without deployment info, name, short name and product code stay null, and
			// getVersion() runs while registration is still null, so subclasses lacking the file
			// must override both getVersion() and getStoreNumber() or the base versions throw.
			log.log(Level.INFO, getClass() + " does not have a deployment.properties file", e);
			VersionInfo info = getVersion();
			newReg = new Registration(info.licenseVersion, info.licenseVersion,
					info.stringVersion, getStoreNumber(), info.majorReleaseDate,
					info.majorReleaseDate);
		}
		// Final fields are assigned after the try so each is set exactly once, whichever branch
		// ran.
		productCode = _productCode;
		shortName = _shortName;
		name = _name;
		registration = newReg;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	protected VersionInfo getVersion() {
		if (registration == null) {
			throw new IllegalArgumentException(
					"RegisterablePlugin subclasses must either have a "
					+ "deployment.properties file or override the getVersion() "
					+ "function.");
		}
		// The build date falls back to the major release date when the registration has none.
		return new VersionInfo(registration.getMajorVersion(),
				registration.getMinimumMajorVersion(),
				registration.getVersionName(),
				registration.getBuildDate() == null ?
						registration.getMajorReleaseDate() :
						registration.getBuildDate());
	}
	
	@Override
	public void init(boolean isFirstInstance) {
		super.init(isFirstInstance);
		// Built before the license check so the network path in registrationDidChange() can send
		// it.
		fmEnvironment = 
				"<Platform>" 		+ System.getProperty("os.name") 				      
				+ "</Platform><JavaVersion>" + System.getProperty("java.runtime.version")
				+ "</JavaVersion><Architecture>" 	+ System.getProperty("os.arch") + "</Architecture>"
				+ "<Language>" 			+ System.getProperty("user.language") + "</Language>"
				+ "<Country>" 			+ System.getProperty("user.country") + "</Country>"
				+ "<ApiVersion>" 		+ getPluginBridge().getApiVersion() + "</ApiVersion>"
				+ "<AppType>" 	+ getApplicationType() + "</AppType>";
		try {
			log.fine("Checking license key at init");
			// Also loads stored credentials through getRegistration(); an invalid license does not
			// stop init, since guarded functions check again in invokeFunction().
			getRegistration().checkLicense();
		} 
		catch (InvalidLicenseException e) {
		}
		try {
			// A failed load is only logged, so init still completes.
			PluginUtils.loadFmkitProperties();
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not load fmkit properties", e);
		}
	}
	
	public boolean isFMClient() {
		// Application types below 3 count as clients: type 2 gives true, type 3 gives false.
		return getApplicationType().shortValue() < 3;
	}

	@Override
	public void shutdown() throws IOException {
		// Closing is skipped on Windows when the host is not a client.
		if (licensePluginModel != null && !(Platform.isWin() && !isFMClient())) {
			log.info("Shutting down LicensePluginModel for product " + getName() + " (product code " + getStoreNumber() + ")...");
			licensePluginModel.close(6000);
			log.info("LicensePluginModel has been shut down.");
		}
	}
	
	@Override
	public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception {
		if (isRegistrationRequired(whichFunction)) {
			try {
				checkLicense();
			}
			catch (InvalidLicenseException e) {
				if (!e.isPossibleToRetry()) {
					throw e;
				}
				// Re-reads registration state and restarts the background checks before the single
				// retry; a second failure propagates to the caller.
				registrationDidChange();
				checkLicense();
			}
		}
		try {
			return super.invokeFunction(whichFunction, parameters);
		}
		catch (InvocationTargetException e) {
			// Reflection wraps license errors thrown inside the function, so they are unwrapped to
			// reach the caller with their own type.
			if (e.getCause() instanceof InvalidLicenseException) {
				throw (InvalidLicenseException) e.getCause();
			}
			throw e;
		}
	}

	protected void checkLicense() throws InvalidLicenseException {
		// Order matters: the base license must be valid before its variant and portfolio flag are
		// read.
		Registration reg = getRegistration();
		reg.checkLicense();
		checkWebAccess(reg);
		checkPortfolioAccess(reg);
	}

	protected void checkWebAccess(Registration reg)
			throws InvalidLicenseException {
		// Variants 0, 2, 4 and 5 carry no deployment restriction; every other variant falls
		// through to the host checks below.
		switch (reg.getLicense().getVariant()) {
		case 0:
		case 2:
		case 4:
		case 5:
			return; // no restrictions
		default:
			// Web not allowed
			break;
		}
		// Types 3 and 7 are always refused; types 4 and 8 are refused only when the application
		// version names the Web Publishing Engine; all other types pass.
		if(getApplicationType().shortValue()!=3&&
		 getApplicationType().shortValue()!=7){
			if (getApplicationType().shortValue()==4
					||getApplicationType().shortValue()==8) {
				String webLicenseMessage = "Deployment in the Web Publishing Engine is not allowed"
					+ " with Single-user, Workgroup or Developer licenses. Visit http://www.vendor.example"
					+ " to upgrade to an Enterprise License.";
				if(isWPE == null){  
					try{
						PluginContext context = getContext();
						String appVersion = context.evaluateExpression(
								"Get( ApplicationVersion )").getStringData(context);
						isWPE = appVersion.contains("Web Publishing Engine");
					} catch (FmCalculationException e){
						log.log(Level.WARNING,"Couldn't check whether we're running in WPE - deny access.",e);
						throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
					}	
				}
				if(isWPE)
					throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
			}
		
		}
		else{
			throw new InvalidLicenseException("Deployment with FileMaker Server"
					+ " is not allowed with Single-user, Workgroup or Developer licenses. "
					+ "Visit http://www.vendor.example to upgrade to an Enterprise License.",
					getRegistration().getLicense());
		}
	}

	protected void checkPortfolioAccess(Registration reg)
			throws InvalidLicenseException {
		// Only portfolio licenses are affected; subclasses decide coverage through
		// coveredByPortfolioLicense().
		if (reg.getLicense().isPortfolio() && !coveredByPortfolioLicense()) {
			throw new InvalidLicenseException(
					"This product is not covered by portfolio licenses",
					getRegistration().getLicense());
		}
	}

	/**
	 * Subclasses return false to reject portfolio licenses.
	 */
	public boolean coveredByPortfolioLicense() {
		return true;
	}

	protected boolean showConfigurationDialog(Registration userPrefsRegistration, boolean showLicenseKey) {
		Frame owner = JOptionPane.getRootFrame();
		return new LicenseKeyEntryDialog(owner, userPrefsRegistration, this).showDialog(showLicenseKey);
	}

	protected boolean isRegistrationRequired(PluginFunction whichFunction) {
		String name = whichFunction.getName();
		// Functions whose names end in these suffixes run unlicensed; for example, a name ending
		// in Register skips the check, so an unlicensed user can still register.
		return !name.endsWith("Register") &&
				!name.endsWith("Version") &&
				!name.endsWith("LicenseInfo") &&
				!name.endsWith("Error") &&
				!name.endsWith("SetErrorCapture") &&
				!name.endsWith("ReportProblem");
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getProductCode() {
		return productCode;
	}
	
	protected short getStoreNumber() {
		try {
			// Any failure, including a missing deployment file, becomes the same
			// IllegalArgumentException.
			return DeploymentInfo.getForClass(getClass()).getStoreNumber();
		}
		catch (Exception e) {
			throw new IllegalArgumentException(
					"RegisterablePlugin subclasses must either have a "
					+ "deployment.properties file or override the getStoreNumber() "
					+ "function.");
		}
	}
	
	protected FMType defaultRegister(
			String licenseKey,
			String registeredTo) throws InvalidLicenseException {
		// If register() throws, showLicenseKey keeps its value and the exception reaches the
		// caller.
		register(licenseKey, registeredTo);
		showLicenseKey = false;
		return null;
	}

	private void clearRegistration() throws BackingStoreException,
			InvalidLicenseException {
		registration.setLicenseKey("");
		registration.setCompanyName("");
		prefs.put(licenseKeyPrefKey(), "");
		prefs.put(companyNamePrefKey(), "");
		prefs.sync();
		checkLicense();
	}

	private void register(String licenseKey, String registeredTo)
			throws InvalidLicenseException {
		// Only null is rejected here; empty strings go on to full validation.
		if (licenseKey == null) {
			throw new InvalidLicenseException("'licenseKey' must not be empty.",
					licenseKey);
		}
		if (registeredTo == null) {
			throw new InvalidLicenseException(
					"'registeredTo' must not be empty.", licenseKey);
		}
		/*
		 * Validate the candidate license key first, then apply it to the
		 * actual registration.
		 */
		if (lastSuccessfulCompanyName != null &&
				lastSuccessfulCompanyName.equals(registeredTo)		&& 
				lastSuccessfulLicenseKey  != null					&& 
				lastSuccessfulLicenseKey.equals(licenseKey)) {
			/*
			 * Avoid re-checking license key if we're not getting anything
			 * new
			 */
			log.fine("Already registered with same license information");
		}
		else {
			log.fine("Checking candidate keys - Registering license for registeredTo: " + registeredTo);
			// Called for its side effect of loading stored credentials into registration before
			// its fields are copied.
			getRegistration();
			// The candidate copies the version, minimum version, version name and store number,
			// but its build date is null.
			Registration
			candidate = new Registration(getVersion().licenseVersion,
					getVersion().minimumLicenseVersion,
					registration.getVersionName(),
					registration.getStoreNumber(),
					this.getVersion().majorReleaseDate,
					null);
			// The same demo timeout is copied so the candidate is judged by the same demo rule.
			candidate.setDemoTimeoutMillis(registration.getDemoTimeoutMillis());
			candidate.setInfo(registeredTo, licenseKey);
			// Throws on a bad key before the live registration is touched.
			candidate.checkLicense();

			// Hooray, the license is OK!
			Registration actualRegistration = getRegistration();
			boolean shouldReplace;
			if (actualRegistration.getLicense() == null) {
				shouldReplace = true;
			} else {
				if (actualRegistration.getLicense().compareTo(
						candidate.getLicense()) <= 0) {
					shouldReplace = true;
				} else {
					shouldReplace = false;
				}
			}
			shouldReplace = true;
			if (shouldReplace) {
				// registrationDidChange() runs only when setInfo() reports a change, so
				// re-entering an identical key does not restart the background checks.
				if (actualRegistration.setInfo(registeredTo, licenseKey)) {
					registrationDidChange();
				}
			}
			// If this throws, the last-success pair is not updated, so the next call validates
			// again.
			actualRegistration.checkLicense();
			lastSuccessfulCompanyName = registeredTo;
			lastSuccessfulLicenseKey = licenseKey;
			log.log(Level.INFO, "Successfully registered "+getName()+": "+actualRegistration.getLicenseInfo());
		}
	}
	
	protected FMText defaultLicenseInfo() {
		// The version is appended to the name with no separator; license info or the unlicensed
		// marker follows on a new line, converted to the host's line breaks.
		String info = getName() + "" + getVersion().stringVersion;
		try {
			getRegistration().checkLicense();
			info += "\n" + getRegistration().getLicenseInfo();
		} catch (InvalidLicenseException e) {
			info += "\n*UNLICENSED*";
		}
		return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(info));
	}
	
	protected void setRegistration(Registration registration) {
		this.registration = registration;
	}

	/**
	 * If the plugin contains a deployment.properties file, the returned
	 * Registration will contain information loaded from that file.
	 * 
	 * @return A Registration object containing: storeNumber, minimumMajorVersion,
	 * 			and majorVersion, loaded from deployment.properties. Other fields
	 * 			(companyName, licenseKey, etc) are loaded from user preferences.
	 */
	public Registration getRegistration() {
		if (!didReadPrefs) {
			didReadPrefs = true;
			// Missing preferences yield null for both values, which are passed to setInfo() as
			// they are.
			String licenseKey = prefs.get(licenseKeyPrefKey(), null);
			String companyName = prefs.get(companyNamePrefKey(), null);
			if (registration.setInfo(companyName, licenseKey)) {
				registrationDidChange();
			}
		}
		return registration;
	}

	public void storeRegistration() {
		prefs.put(licenseKeyPrefKey(), getRegistration().getLicenseKey());
		prefs.put(companyNamePrefKey(), getRegistration().getCompanyName());
		try {
			// A sync failure is logged, not thrown, so callers cannot tell that the write was
			// lost.
			prefs.sync();
		} catch (BackingStoreException e) {
			log.log(Level.SEVERE, "Could not store registration in preferences: " + e.getMessage(), e);
		}
	}

	protected void setDemoTimeoutMillis(long demoTimeoutMillis) {
		registration.setDemoTimeoutMillis(demoTimeoutMillis);
	}
	
	/**
	 * Every InvalidLicenseException raised here is caught at the end and stored on the
	 * registration, so callers never see it directly.
	 */
	protected void registrationDidChange() {
		Registration newReg = getRegistration();
		try {
			if (newReg.getLicense() == null) {
			}
			// Variant 8 licenses are refused on application types 3, 4, 7 and 8; otherwise they
			// are validated and a conflict checker starts.
			if (newReg.getLicense().getVariant() == 8) {
				if (getApplicationType().shortValue() == 3 ||
						getApplicationType().shortValue() == 4 ||
						getApplicationType().shortValue() == 7 ||
						getApplicationType().shortValue() == 8) {
					throw new InvalidLicenseException(
							"Cannot run single-user licenses on FileMaker Server, "
							+ "Web Publishing Engine, or Instant Web Publishing",
							newReg.getLicense());
				}
				newReg.checkLicense();
				checkWebAccess(newReg);
				checkPortfolioAccess(newReg);
				// Interrupting the old checker ensures only the thread for the latest registration
				// keeps running.
				if (licenseCheckThread != null && licenseCheckThread.isAlive()) {
					log.info("Sending interrupt to License checker thread; will start another one");
					licenseCheckThread.interrupt();
				}
				try {
					// The conflict pattern is the order ID's two's-complement bytes: order ID 300
					// gives {1, 44}.
					byte[] pattern = BigInteger.valueOf(
							newReg.getLicense().getOrderID()).toByteArray();
					int checkFrequency = 10000;
					InetAddress	randomAddress = InetAddress.getByName("");
					// Each product uses its own port: store number 12 gives 19442.
					int randomPort = 19430 + getStoreNumber();
					
					final LicenseConflictChecker licenseCheck = new LicenseConflictChecker(pattern,
							checkFrequency,
							randomAddress,
							randomPort,
							1,
							null);
					licenseCheckThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								licenseCheck.checkForConflicts();
							} 
							catch (LicenseConflictException e) {
								License license;
								try {
									// The thread reads the registration field when it runs, not
									// newReg, so a later setRegistration() changes which object
									// receives the error.
									license = registration.getLicense();
								} catch (InvalidLicenseException exception) {
									license = null;
								}
								registration.storeLicenseError(
										new InvalidLicenseException(
											"Too many users are using this license key. "
											+ "Please purchase an upgrade at http://vendor.example/products. "
											+ "You will need to restart FileMaker to use the plugin.",
										license));
							}
						}
					}, "License check");
					log.info("Checking for conflicting license keys...");
					licenseCheckThread.start();
				} catch (IOException e) {
					log.log(Level.WARNING, "Could not configure license checking: " + e, e);
				}
			}
			if (newReg.isNetworkLicenseCheckRequired()) {
				String			extraInfo						= null;
				boolean			keepConnectionOpen				= true;
				boolean			updateFromDatabaseOnEveryRequest= false;
				int				maxDaysOffline					= Integer.MAX_VALUE;
				LicenseParams licenseParams					= new LicenseParams(newReg, extraInfo, keepConnectionOpen, fmEnvironment, Integer.MAX_VALUE, 
						updateFromDatabaseOnEveryRequest,
						false,
						false);

				// The model reads its settings through a PropertiesHolder wrapping this
				// preferences node.
				Preferences	prefs				= Preferences.userRoot().node("");

				try	{
					licensePluginModel = LicensePluginModel.getLicensePluginModel(licenseParams, new PropertiesHolder(prefs));
					licensePluginModel.registrationDidChange();

					// Yields an order ID only when the model has a registration whose license
					// loads; any license error maps to empty, which skips the server check.
					Optional<Integer>	orderIdOptional	=
											Optional.ofNullable(licensePluginModel.getRegistration())
													.flatMap(
															reg	->	{
																		try	{
																			return Optional.ofNullable(reg.getLicense());
																		}
																		catch (InvalidLicenseException e)	{
																			return Optional.empty();
																		}
																	})
													.flatMap(
															lic	->	Optional.of(lic.getOrderID()));

					if (orderIdOptional.isPresent())	{
						Thread	thread = new Thread("License check thread")	{

							@Override
							public void run() {
								try {
									licensePluginModel.checkLicense();
								}
								catch (InvalidLicenseException e) {
									newReg.storeLicenseError(e);
								}
							}
						};
						thread.start();

						try {
							// Waits at most 3000 ms; a slower check keeps running and stores any
							// failure on newReg later.
							thread.join(3000);
						}
						catch (InterruptedException e) {
							log.log(Level.WARNING, "Will not wait for license check response because the thread was interrupted");
							// Restores the interrupt flag so the caller can still see the
							// interruption.
							Thread.currentThread().interrupt();
						}
					}
					else
						log.info("Offline build of plug-in; will not check license server");
				}
				catch (BackingStoreException e)	{
					log.log(Level.WARNING, "Could not access preferences", e);
				}
			}
		}
		catch (InvalidLicenseException e) {
			newReg.storeLicenseError(e);
		}
	}

	protected String licenseKeyPrefKey() {
		// The class name is prefixed so keys stay distinct per subclass within one preferences
		// node.
		return getClass().getName() + LICENSE_KEY;
	}

	protected String companyNamePrefKey() {
		return getClass().getName() + COMPANY_NAME;
	}
}
