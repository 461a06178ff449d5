/*
 * Six constants naming a connection outcome: one connected state, five problem states.
 */
package com.velmemex.as400.connector.core.enums;

public enum ConnectionStatusEnum {

	IS_CONNECTED,
	USERID_UNKNOWN,
	PROPERTY_NOT_SET,
	PROPERTY_IS_NULL,
	USERID_DISABLE,
	BAD_CONNECTION
	
}
