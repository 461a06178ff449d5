/*
 * Holds the description of one program call parameter, including nested elements for a structure
 * and its value. The constructor stores every argument as given. Two getters repair bad values
 * lazily and write the repair back into the field, so the first read changes the object.
 * IBMiOperationUtil.getAS400DataType reads the type, length and decimal positions from this object
 * to build the IBM data type, and it rejects STRUCTURE there.
 */
package com.velmemex.as400.connector.core.parms;

import com.velmemex.as400.connector.core.enums.ProgramCallDataType;
import com.velmemex.as400.connector.core.enums.ProgramCallUsage;

import java.util.List;

/**
 * ProgramCallParameter is used to describe the parameters passed to the AS400 when running a program
 * 
 */
public class ProgramCallParameter {
    private String parameterName;
    private ProgramCallDataType dataType;
    private Integer length;
    private Integer decimalPositions;
    private ProgramCallUsage usage;
    /**
     * May hold zero or a negative number after construction, because only getCount and setCount
     * raise it to at least 1.
     */
    private Integer count;
    private List<ProgramCallParameter> dataStructureElements;
    private Object parameterValue;

    public ProgramCallParameter(String parameterName,
                                ProgramCallDataType dataType,
                                Integer length,
                                Integer decimalPositions,
                                ProgramCallUsage usage,
                                Integer count, List<ProgramCallParameter> dataStructureElements, Object parameterValue) {
        this.parameterName = parameterName;
        this.dataType = dataType;
        this.length = length;
        this.decimalPositions = decimalPositions;
        this.usage = usage;
        this.count = count;
        this.dataStructureElements = dataStructureElements;
        this.parameterValue = parameterValue;
    }

    public Integer getCount() {
        // Clamps on read because the constructor does no checking; for example, a count of 0 is
        // returned as 1 and stored.
        if (count < 1) {
            count = 1;
        }
        return count;
    }

    public void setCount(Integer count) {
        // Same floor as getCount: a value below 1, such as -3, is stored as 1.
        if (count < 1) {
            count = 1;
        }
        this.count = count;
    }

    public List<ProgramCallParameter> getDataStructureElements() {
        return dataStructureElements;
    }

    public void setDataStructureElements(List<ProgramCallParameter> dataStructureElements) {
        this.dataStructureElements = dataStructureElements;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String name) {
        this.parameterName = name;
    }

    public ProgramCallDataType getDataType() {
        return dataType;
    }

    public void setDataType(ProgramCallDataType dataType) {
        this.dataType = dataType;
    }

    public Integer getLength() {
        // Length picks the width in getAS400DataType: for BINARY, 4 or less gives AS400Bin2 and
        // more gives AS400Bin4, and FLOAT chooses between AS400Float4 and AS400Float8 the same
        // way.
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getDecimalPositions() {
        return decimalPositions;
    }

    public void setDecimalPositions(Integer decimalPositions) {
        this.decimalPositions = decimalPositions;
    }

    public ProgramCallUsage getUsage() {
        return usage;
    }

    public void setUsage(ProgramCallUsage usage) {
        this.usage = usage;
    }

    public Object getParameterValue() {
        // A null value is replaced by a single-space string and kept in the field, so this getter
        // never returns null.
        if (parameterValue == null) {
            parameterValue = " ";
        }
        return parameterValue;
    }

    public void setParameterValue(Object parameterValue) {
        this.parameterValue = parameterValue;
    }
}
