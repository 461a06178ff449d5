package com.velmemex.as400.connector.core.enums;

/**
 * This enumeration determines the usage model of a program parameter
 * 
 *
 */
public enum ProgramCallUsage {

	/**
	 * IN sends a value, OUT receives one, INOUT does both.
	 */
	IN,
	
	OUT,
	
	INOUT
}
