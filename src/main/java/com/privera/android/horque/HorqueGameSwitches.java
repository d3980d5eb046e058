package com.privera.android.horque;

/**
 * Build switches and service settings. The keys and ids are placeholders; a release build puts
 * its own here. The billing key stays empty, so no purchase passes its signature check.
 */
public class HorqueGameSwitches
{
	/**
	 * The int switches act as flags: 1 turns a feature on and 0 off, as in the HORQUE_GCM == 1
	 * test in HorqueApplication.
	 */
	public static final int		HORQUE_EXTERNAL_FILESYSTEM		= 0;
	/**
	 * Of the two billing switches, only Google billing is set in this build.
	 */
	public static final int		HORQUE_GOOGLE_BILLING			= 1;
	public static final int		HORQUE_AMAZON_BILLING			= 0;
	public static final int		HORQUE_GCM						= 1;
	public static final int		HORQUE_TAPJOY_ACTION			= 1;
	public static final String	HORQUE_SKU						= "google";

	public static final String	HORQUE_GOOGLE_BILLING_KEY		= "";
	public static final String	HORQUE_GCM_ID					= "horque-gcm-sender-id";
	public static final String	HORQUE_HELPSHIFT_API_KEY		= "horque-helpshift-api-key";
	public static final String	HORQUE_HELPSHIFT_DOMAIN			= "horque.helpshift.invalid";
	public static final String	HORQUE_HELPSHIFT_APP_ID			= "horque-helpshift-app-id";
	public static final String	HORQUE_KIIP_KEY					= "horque-kiip-key";
	public static final String	HORQUE_KIIP_SECRET				= "horque-kiip-secret";
	public static final String	HORQUE_KOCHAVA_APP_ID			= "horque-kochava-app-guid";
	/**
	 * Services with DEV and PROD entries carry one key for each environment.
	 */
	public static final String	HORQUE_SPONSORPAY_APPID_DEV		= "horque-fairbid-app-id-dev";
	public static final String	HORQUE_SPONSORPAY_APPID_PROD	= "horque-fairbid-app-id-prod";
	public static final String	HORQUE_TAPJOY_SDK_KEY_DEV		= "horque-tapjoy-sdk-key-dev";
	public static final String	HORQUE_TAPJOY_SDK_KEY_PROD		= "horque-tapjoy-sdk-key-prod";
}
