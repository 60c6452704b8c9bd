package com.rallalia.mobappcreator.HelperClasses;

// Static checks for the values typed in the login and register forms: false when the value is not valid.
public class FormValidation {

	private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private static final String PHONE_REGEX = "^\\+?[0-9]+$";

	// required: an empty value is not valid
	public static boolean isEmailAddress(String text, boolean required) {
		return isValid(text, EMAIL_REGEX, required);
	}

	// Digits only, with an optional leading +
	public static boolean isPhoneNumber(String text, boolean required) {
		return isValid(text, PHONE_REGEX, required);
	}

	// Length between min and max, both included
	public static boolean textLimit(String text, int min, int max) {
		return text.length() >= min && text.length() <= max;
	}

	// Something other than spaces
	private static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	private static boolean isValid(String text, String regex, boolean required) {
		if (!hasText(text)) {
			return !required;
		}
		return text.matches(regex);
	}
}
