package com.renreria.afpmobile.utils;

/**
 * Holds app-wide constant switches. Code reads these instead of runtime settings.
 */
public final class Conditional {

	/*---------------------------------------------------------------------------------*
	 * 
	 * PROJECT WIDE CONSTANTS DEFINITION
	 * 
	 *     DELETE ME ON YOUR OWN RISK
	 * 
	 *---------------------------------------------------------------------------------*/

	// Application specific settings
	public static final boolean FRENCH = true;

}
