/*
 * Static accessors that resolve string resources through the ApplicationSession singleton, so that
 * progress, label and error texts can be fetched without a Context at hand. Every method calls
 * ApplicationSession.getInstance(), so the application must already be created before any of them
 * runs. The named getters each resolve one fixed resource id, while getString and
 * getFormattedString take the id from the caller.
 */
package com.veldaro.nuba;

public class ResourceStrings {

    public static String getVerifyCredentialsHeader() {
        return ApplicationSession.getInstance().getString(R.string.progress_verifyCredentialsHeader);
    }

    public static String getVerifyCredentials() {
        return ApplicationSession.getInstance().getString(R.string.progress_verifyCredentials);
    }

    public static String getFetchDataHeader() {
        return ApplicationSession.getInstance().getString(R.string.progress_fetchDataHeader);
    }

    public static String getFetchDataStatus() {
        return ApplicationSession.getInstance().getString(R.string.progress_fetchDataStatus);
    }

    public static String getFetchDataLocations() {
        return ApplicationSession.getInstance().getString(R.string.progress_fetchDataLocations);
    }

    public static String getFetchDataLedger() {
        return ApplicationSession.getInstance().getString(R.string.progress_fetchDataLedger);
    }

    public static String getCheckInLabel() {
        return ApplicationSession.getInstance().getString(R.string.checkIn);
    }

    public static String getCheckOutLabel() {
        return ApplicationSession.getInstance().getString(R.string.checkOut);
    }

    public static String getCheckingInLabel() {
        return ApplicationSession.getInstance().getString(R.string.checkingIn);
    }

    public static String getChangeLabel() {
        return ApplicationSession.getInstance().getString(R.string.change);
    }

    /**
     * Resolves the same resource, R.string.checkingIn, as getCheckingInLabel.
     */
    public static String getCheckingInStatus() {
        return ApplicationSession.getInstance().getString(R.string.checkingIn);
    }

    public static String getCheckingOutLabel() {
        return ApplicationSession.getInstance().getString(R.string.checkingOut);
    }

    public static String getPositioningProgress() {
        return ApplicationSession.getInstance().getString(R.string.progress_positioning);
    }

    public static String getNetworkError() {
        return ApplicationSession.getInstance().getString(R.string.error_network);
    }

    public static String getLoginError() {
        return ApplicationSession.getInstance().getString(R.string.error_login);
    }

    public static String getUnknownError() {
        return ApplicationSession.getInstance().getString(R.string.error_unknown);
    }


    public static String getString(int id) {
        return ApplicationSession.getInstance().getString(id);
    }

    /**
     * The varargs are passed on as format arguments to Context.getString(int, Object...).
     */
    public static String getFormattedString(int id, Object... args) {
        return ApplicationSession.getInstance().getString(id, args);
    }

}
