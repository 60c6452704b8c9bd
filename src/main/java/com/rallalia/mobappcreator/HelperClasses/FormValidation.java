package com.rallalia.mobappcreator.HelperClasses;

/**
 * Static checks for the values typed in the login and register forms.
 * Each check returns false when the value is not valid; the form shows its own message.
 */
public class FormValidation {

	private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private static final String PHONE_REGEX = "^\\+?[0-9]+$";

	/**
	 * @param text - the value typed
	 * @param required - when true an empty value is not valid
	 */
	public static boolean isEmailAddress(String text, boolean required) {
		return isValid(text, EMAIL_REGEX, required);
	}

	/**
	 * Digits only, with an optional leading +.
	 * @param text - the value typed
	 * @param required - when true an empty value is not valid
	 */
	public static boolean isPhoneNumber(String text, boolean required) {
		return isValid(text, PHONE_REGEX, required);
	}

	/**
	 * True when the length of the value is between min and max, both included.
	 */
	public static boolean textLimit(String text, int min, int max) {
		return text.length() >= min && text.length() <= max;
	}

	/**
	 * True when the value has something other than spaces.
	 */
	public static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	public static boolean isValid(String text, String regex, boolean required) {
		if (!hasText(text)) {
			return !required;
		}
		return text.matches(regex);
	}
}
