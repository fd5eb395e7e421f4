/*
 * Builds a one-line, user-facing failure message with a bracketed tag: e.g. stage "TOKEN", result
 * 0 and a non-API error give "… [SPINO_DRIVE_AUTH_TOKEN google=unknown activity=0
 * exception=IOException package=…]".
 */
package com.solrivia.spino;

import com.google.android.gms.common.api.ApiException;

final class DriveAuthorizationDiagnostic {
	static String message(String stage, Integer activityResultCode, Exception error, String applicationId) {
		String googleStatus = error instanceof ApiException
			? Integer.toString(((ApiException) error).getStatusCode())
			: "unknown";
		return "Google Drive authorization did not complete."
			+ " [SPINO_DRIVE_AUTH_" + stage
			+ " google=" + googleStatus
			+ " activity=" + (activityResultCode == null ? "none" : activityResultCode)
			+ " exception=" + (error == null ? "none" : error.getClass().getSimpleName())
			+ " package=" + applicationId
			+ "]";
	}
}
