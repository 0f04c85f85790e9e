package com.cyrotor.license.checker;

/**
 * The main class that is run may implement this Listener. It is an option that is provided as a way to notify
 * the client that the license is invalid. 
 * 
 *
 */
public interface LicenseInvalidListener
{
	// Called on the main class when the license is invalid
	public void licenseInvalid();
}
