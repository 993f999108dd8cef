package com.veldaro.nuba.util;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;

/**
 * Resolves server errors to messages for the user.
 */
public class ErrorMessageHelper {

	/**
	 * Get server supplied error message if the server indicates wrong
	 * credentials; the user data is cleared in that case.
	 */
	public static String getServerErrorMessage(ApplicationSession session,
			RestResponse errMsg, ResponseCode responseCode, String locPrefix) {

		String ret = null;
		// Only WRONG_CREDENTIALS with a non-null session clears user data and may return a
		// message. Every other case returns null.
		if (session != null
				&& responseCode == ResponseCode.WRONG_CREDENTIALS) {
			// If the credentials are wrong, clear the user data
			session.clearUserData(false,
					locPrefix + " - Credentials");
			if (errMsg != null) {
				ret = errMsg.getMessage();
			}
		}
		return ret;
	}
}
