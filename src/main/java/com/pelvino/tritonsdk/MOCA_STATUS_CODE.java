package com.pelvino.tritonsdk;

/**
 * A set of status codes returned by the API.
 * These values indicate the status of an event.
 */
public enum MOCA_STATUS_CODE {
	/**
	 * Indicates that an action was successful.
	 */
	MOCA_STATUS_OK,
	/**
	 * Indicates that the application has not been unlocked.
	 */
	MOCA_STATUS_NOT_UNLOCKED,
	/**
	 * Indicates that the domain name is invalid.
	 */
	MOCA_STATUS_INVALID_DOMAIN,
	/**
	 * Indicates that the API access key has expired.
	 */
	MOCA_STATUS_KEY_EXPIRED,
	/**
	 * Indicates that an action failed.
	 * 
	 */
	MOCA_STATUS_FAILED,
	/**
	 * An invalid state.
	 */
	MOCA_STATUS_INVALIDSTATE,
	/**
	 * Indicates that the configuration is not valid.
	 */
	MOCA_STATUS_INVALIDCONFIG,
	/**
	 * Indicates that the application has not yet been activated or registered
	 * with the server.
	 */
	MOCA_STATUS_NOTACTIVATED,
	/**
	 * Indicates that an action failed.
	 */
	MOCA_STATUS_OPERATIONFAILED,
	/**
	 * Indicates that there was an out of memory error.
	 */
	MOCA_STATUS_MEMORYERROR,
	/**
	 * Indicates that a subscription is required.
	 */
	MOCA_STATUS_SUBSCRIPTION_REQUIRED
}
