package com.quaratec.license;

import java.io.OutputStream;

/* 
 * This interface provides callbacks that licensing
 * module uses to store requested licenses.
 */
  public interface LicenseActivationDelegate {
	public LicenseCheckerWrapper getLicenseChecker();
	
	/**
	 * Codes passed to onActivationFailed; NO_ERROR is also what a passed market check leaves in
	 * the activation task.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_NO_CONNECTION = 1;
	public static final int ERROR_SERVER_ERROR = 2;
	public static final int ERROR_REQUEST_ERROR = 3;
	public static final int ERROR_NOT_MARKET_APP = 4;
	public static final int ERROR_ACTIVATION_FAILED = 5;
	
	/**
	 * Method requests stream for license saving.
	 */
    OutputStream getOutputStream();
    
    /**
     * Called if activation process ended with success.
     */
	public void onActivationSuccess();

	/**
	 * Called when activation failed.
	 */
	public void onActivationFailed(int error);	
}
