/*
 * Decides whether a connection may proceed by checking a license text against a bundled public key
 * and the system serial number. One shared instance, created on the first getInstance call, caches
 * a passing result, so later validateLicense calls skip all I/O; a failing result is re-checked on
 * every call. validateLicense reads the key resource, the license resource and the serial number,
 * then hands all three to validateCustomLicense. Each reader logs and returns an empty string on
 * error instead of throwing, so failures show up only as a false result.
 */
package com.velmemex.as400.connector.core.license;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemValue;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a lazy loading singleton class
 *
 */
public class LicenseValidation {
	public static final String ENTERPRISE_LICENSE = "ENTERPRISE";
	public static final String LICENSE_FILE_NAME_WITH_PUBLIC_KEY = "license-public-key.property";
	public static final int MINUTES_BEFORE_LICENSE_CHECK = 5;
	public static final String DATA_ENCODING = "UTF-8";
	public static final String MULE_TESTING_MODE = "mule.testingMode";
	private static final Logger logger = LoggerFactory.getLogger(LicenseValidation.class);
	private static LicenseValidation licenseValidation;
	/**
	 * Only ever set to true in this class, so once a license passes it stays accepted for the life
	 * of the instance.
	 */
	private boolean validLicense = false;

	private LicenseValidation() {
	}

	/**
	 * Address the "creation of inadvertent instances" of the class by multiple threads that 
	 * are executing the class constructor method simultaneously.
	 *
	 * @return the license validation instance
	 */
	public static synchronized LicenseValidation getInstance() {
		// The method is synchronized so the null check and the creation happen as one step, giving
		// every caller the same instance.
		if (null == licenseValidation) {
			licenseValidation = new LicenseValidation();
		}
		return licenseValidation;
	}

	private static boolean validateCustomLicense(final String publicKey, final String licenseStr, final String serialNo) {
		boolean validLicense = false;
		try {
			final License license = LicenseValidator.validate(licenseStr, publicKey, "AS400_CONNECTOR",
					null, null, null, null);

			if (null != license) {
				final LicenseText licenseText = license.getLicenseText();
				if (null != licenseText) {
					final String validSerialNumbers = licenseText.getLicenseValidProductEdition();
					// Valid only if the status is LICENSE_VALID and the edition field is
					// ENTERPRISE or contains the serial as a substring; for example, edition
					// "111,222" accepts serial "222".
					validLicense = (ValidationStatus.LICENSE_VALID.equals(license.getValidationStatus()) &&
							null != validSerialNumbers &&
							(ENTERPRISE_LICENSE.equals(validSerialNumbers) ||
									validSerialNumbers.contains(serialNo))
					);
				}
			}
		} catch (Exception e) {
			// Any exception from validation yields false rather than propagating to the caller.
			logger.warn("Failed to validate IBM i (AS/400) connector license", e);
		}
		return validLicense;
	}

	public boolean validateLicense(final AS400 as400, String licenseUrl) {
		boolean allowToConnect = false;
		// Skipped after the first success, so the resource and system reads below happen only
		// until a license passes.
		if (!validLicense) {

			validLicense = validateCustomLicense(getPublicKeyData(LICENSE_FILE_NAME_WITH_PUBLIC_KEY),
					getLicenseData(licenseUrl),
					getSerialNo(as400));
		}
		if (validLicense) {
			allowToConnect = true;
		}
		return allowToConnect;
	}

	private String getPublicKeyData(final String publicKeyName) {
		String publickey = "";
		InputStream publicKeyIS = null;
		try {
			publicKeyIS = getClass().getClassLoader().getResourceAsStream(publicKeyName);
			if (null != publicKeyIS) {
				// Carriage returns are removed so a CRLF file reads the same as an LF file.
				publickey = IOUtils.toString(publicKeyIS, DATA_ENCODING).replace("\r", "");
			}
		} catch (Exception e) {
			logger.error("An error occured when try to get publicKey data from file '" + publicKeyName + "': " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(publicKeyIS);
		}
		return publickey;
	}

	private String getSerialNo(final AS400 system) {
		String serialNo = "";
		try {
			final SystemValue serialSystemValue = new SystemValue(system, "QSRLNBR");
			// The QSRLNBR system value is converted to text and trimmed before the substring
			// comparison.
			serialNo = serialSystemValue.getValue().toString().trim();
		} catch (Exception e) {
			logger.error("An error occured when try to get serialN from as400: " + e.getMessage(), e);
		}
		return serialNo;
	}


	private String getLicenseData(final String licenseUrl) {
		String license = "";
		InputStream licenseIS = null;
		try {
			licenseIS = getClass().getClassLoader().getResourceAsStream(licenseUrl);
			if (null != licenseIS) {
				license = IOUtils.toString(licenseIS, DATA_ENCODING).replace("\r", "");
			} else {
				// A missing resource only warns, and the empty string is passed on to validation.
				logger.warn("AS400 Connector License file is not found!");
			}
		} catch (Exception e) {
			logger.error("An error occured when try to get license data from file '" + licenseUrl + "': " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(licenseIS);
		}
		return license;
	}

}
