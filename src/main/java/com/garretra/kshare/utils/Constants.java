package com.garretra.kshare.utils;

/**
 * Keys and request codes shared between screens.
 */
public class Constants {

	/**
	 * Request code of the charge screen (ChargeCrashActivity); it also answers with it as result
	 * code. Kept below 0x10000 so that support fragments may start it for a result.
	 */
	public static final int CHARGE_REQUES_CODE = 1001;

	/**
	 * Intent extra: the account balance after charging (int).
	 */
	public static final String BALANCE = "balance";

	/**
	 * Intent extra: the Club being edited (Serializable).
	 */
	public static final String CLUB = "club";
}
