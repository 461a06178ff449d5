package com.velmemex.as400.connector.core.enums;

/**
 * This enumeration determines the data type of an element of a program call 
 * 
 *
 */
public enum ProgramCallDataType {
    BIGINTEGER,
    BINARY,
    BYTEARRAY,
    DATE,
    FLOAT,
    INTEGER,
    PACKED,
    STRING,
    /**
     * STRUCTURE marks a parameter made of nested elements rather than one value.
     */
    STRUCTURE,
    SHORT,
    TIME,
    TIMESTAMP,
    UNSIGNEDBINARY,
    ZONED,
}
