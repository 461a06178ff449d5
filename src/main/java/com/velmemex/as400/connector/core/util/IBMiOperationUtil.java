package com.velmemex.as400.connector.core.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin2;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400ByteArray;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Date;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400Time;
import com.ibm.as400.access.AS400Timestamp;
import com.ibm.as400.access.AS400UnsignedBin2;
import com.ibm.as400.access.AS400UnsignedBin4;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramParameterException;
import com.velmemex.as400.connector.core.parms.ProgramCallParameter;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.slf4j.Logger;

public abstract class IBMiOperationUtil {

    /**
     * Get the full error message list
     * @param errorMessage string builder the messages are appended to
     * @param messageList list of AS400Message objects caused the error
     * @return string of error message(s)
     */
    public static String getErrorString(StringBuilder errorMessage, final AS400Message[] messageList)
            throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
            ObjectDoesNotExistException {

        for (final AS400Message as400Message : messageList) {
            errorMessage.append("ERROR text: ").append(as400Message.getText()).append("\n");
            as400Message.load();
            errorMessage.append("ERROR additional details: ").append(as400Message.getHelp()).append("\n");
        }

        return errorMessage.toString();
    }

    public static void logAS400Job(final Logger logger, final String processorDesc, final String processorDetails, final Job job) {
        //Print out the job associated to the package call (if possible)
        try {
            logger.debug(processorDesc +
                    ": Details : " + processorDetails +
                    " : Job " + job.getNumber() + "/" + job.getUser() + "/" + job.getName());
        } catch (Exception e) {
            logger.debug("AS400 Connector : " + processorDesc + " : Error printing job attributes", e);
        }
    }

    public static String trimRight(String s) {
        int len = s.length();
        int i;
        for (i = len - 1; i > -1; i--) {
            char c = s.charAt(i);
            if ((c != ' ') && (c != '\u0000'))
                break;
        }
        return s.substring(0, i + 1);
    }

    /**
     * Get program parameter as the given java object
     *
     * @param system            AS400 system, used for its time zone
     * @param as400DataType     Connector implementation of the As400-supplied data type
     * @param parameterName     IBM i Program Call Input Parameter Name
     * @param parameterValue    IBM i Program Call Input Parameter Value
     *
     * @return parameter value as java object
     * @throws AS400ProgramParameterException in case of date conversion exception
     */
    public static Object getParameterValue(final AS400 system, final AS400DataType as400DataType,
                                                    final String parameterName, Object parameterValue)
            throws AS400ProgramParameterException {
        Object javaObject;
        if (parameterValue == null) {
            javaObject = as400DataType.getDefaultValue();
        } else {
            switch (as400DataType.getInstanceType()) {
                case AS400DataType.TYPE_BIN2:
                    javaObject = Short.valueOf(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_BIN4:
                case AS400DataType.TYPE_UBIN2:
                    javaObject = Integer.valueOf(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_BIN8:
                case AS400DataType.TYPE_UBIN4:
                case AS400DataType.TYPE_UBIN8:
                    javaObject = Long.valueOf(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_BYTE_ARRAY:
                    javaObject = parameterValue.toString().getBytes(StandardCharsets.UTF_8);
                    break;

                case AS400DataType.TYPE_FLOAT4:
                    javaObject = Float.valueOf(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_FLOAT8:
                    javaObject = Double.valueOf(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_PACKED:
                    javaObject = new BigDecimal(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_ZONED:
                    javaObject = new BigDecimal(parameterValue.toString());
                    break;

                case AS400DataType.TYPE_DATE:
                    try {
                        //Creating Date at the start of that day in the current AS400 TimeZone,
                        //leaving the JVM default TimeZone as it is
                        javaObject = new Date(Date.valueOf(parameterValue.toString()).toLocalDate()
                                .atStartOfDay(system.getTimeZone().toZoneId()).toInstant().toEpochMilli());
                    } catch (IllegalArgumentException e) {
                        throw new AS400ProgramParameterException("Parameter " + parameterName +
                                " has invalid Date value of " + parameterValue.toString() +
                                ". Date must be in ISO format of yyyy-MM-dd", e);
                    } catch (Exception e) {
                        throw new AS400ProgramParameterException("Parameter " + parameterName +
                                " - error retrieving AS400 TimeZone ", e);
                    }
                    break;

                case AS400DataType.TYPE_TIME:
                    try {
                        javaObject = Time.valueOf(parameterValue.toString());
                    } catch (IllegalArgumentException e) {
                        throw new AS400ProgramParameterException("Parameter " + parameterName +
                                " has invalid Time value of " + parameterValue.toString() +
                                ". Time must be in ISO format of hh:mm:ss", e);
                    } catch (Exception e) {
                        throw new AS400ProgramParameterException("Parameter " + parameterName +
                                " - error retrieving AS400 TimeZone ", e);
                    }
                    break;

                case AS400DataType.TYPE_TIMESTAMP:
                    try {
                        javaObject = Timestamp.valueOf(parameterValue.toString());
                    } catch (IllegalArgumentException e) {
                        throw new AS400ProgramParameterException("Parameter " + parameterName +
                                " has invalid Timestamp value of " + parameterValue.toString() +
                                ". Timestamp must be in ISO format of yyyy-[m]m-[d]d hh:mm:ss[.f...]", e);
                    } catch (Exception e) {
                        throw new AS400ProgramParameterException("Parameter " + parameterName +
                                " - error retrieving AS400 TimeZone ", e);
                    }
                    break;

                default:
                    javaObject = trimRight(parameterValue.toString());
            }
        }
        return javaObject;
    }

    /**
     * Get program parameter output as the given java object
     *
     * @param as400DataType     data type describing the output parameter
     * @param parameterName     IBM i Program Call Output Parameter Name
     * @param buffer            byte buffer
     * @param offSet           offset
     *
     * @return parameter value as java object
     * @throws AS400ProgramParameterException in case of date conversion exception
     */
    public static Object getOutputParameterValue(final AS400DataType as400DataType, final String parameterName,
                                                 byte[] buffer, final int offSet) throws AS400ProgramParameterException {
        if (checkAllZeros(buffer, offSet, as400DataType.getByteLength())) {
            return as400DataType.getDefaultValue();
        }

        Object javaObject;
        switch (as400DataType.getInstanceType()) {
            case AS400DataType.TYPE_BIN2:
            case AS400DataType.TYPE_UBIN2:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            case AS400DataType.TYPE_BIN4:
            case AS400DataType.TYPE_UBIN4:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            case AS400DataType.TYPE_BIN8:
            case AS400DataType.TYPE_UBIN8:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            case AS400DataType.TYPE_BYTE_ARRAY:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            case AS400DataType.TYPE_FLOAT8:
            case AS400DataType.TYPE_FLOAT4:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            case AS400DataType.TYPE_ZONED:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            case AS400DataType.TYPE_PACKED:
                javaObject = as400DataType.toObject(buffer, offSet);
                break;

            default:
                javaObject = trimRight((String) as400DataType.toObject(buffer, offSet));
                break;

            case AS400DataType.TYPE_TIME:
                try {
                    javaObject = as400DataType.toObject(buffer, offSet);
                } catch (IllegalArgumentException e) {
                    throw new AS400ProgramParameterException("Parameter " + parameterName +
                            " must have return type of Time. Actual parameter type is " + as400DataType.getClass(), e);
                }
                break;

            case AS400DataType.TYPE_DATE:
                try {
                    javaObject = as400DataType.toObject(buffer, offSet);
                } catch (IllegalArgumentException e) {
                    throw new AS400ProgramParameterException("Parameter " + parameterName +
                            " must have return type of Date. Actual parameter type is " + as400DataType.getClass(), e);
                }
                break;

            case AS400DataType.TYPE_TIMESTAMP:
                try {
                    javaObject = as400DataType.toObject(buffer, offSet);
                } catch (IllegalArgumentException e) {
                    throw new AS400ProgramParameterException("Parameter " + parameterName +
                            " must have return type of Timestamp. Actual parameter type is " + as400DataType.getClass(), e);
                }
                break;
        }
        return javaObject;
    }

    private static boolean checkAllZeros(final byte[] buffer, final int offSet, final int byteLength) {
        int sum = 0;
        for (int i = offSet; i < offSet + byteLength; i++) {
            sum |= buffer[i];
        }
        return sum == 0;
    }

    public static AS400DataType getAS400DataType(final ProgramCallParameter programCallParameter, final AS400 system) throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException, AS400ProgramParameterException {
        AS400DataType as400DataTypeProgramParam;
        switch (programCallParameter.getDataType()) {
            case STRUCTURE:
                throw new AS400ProgramParameterException("Data Structure type is not allowed for data structure field. Parameter name: " + programCallParameter.getParameterName());
            case BIGINTEGER:
                as400DataTypeProgramParam = new AS400Bin8();
                break;
            case BINARY:
                if (programCallParameter.getLength() <= 4) {
                    as400DataTypeProgramParam = new AS400Bin2();
                } else {
                    as400DataTypeProgramParam = new AS400Bin4();
                }
                break;
            case BYTEARRAY:
                as400DataTypeProgramParam = new AS400ByteArray(programCallParameter.getLength());
                break;
            case DATE:
                as400DataTypeProgramParam = new AS400Date(system.getTimeZone());
                break;
            case FLOAT:
                if (programCallParameter.getLength() <= 4) {
                    as400DataTypeProgramParam = new AS400Float4();
                } else {
                    as400DataTypeProgramParam = new AS400Float8();
                }
                break;
            case INTEGER:
                as400DataTypeProgramParam = new AS400Bin4();
                break;
            case PACKED:
                as400DataTypeProgramParam = new AS400PackedDecimal(programCallParameter.getLength(), programCallParameter.getDecimalPositions());
                break;
            case SHORT:
                as400DataTypeProgramParam = new AS400Bin2();
                break;
            case TIME:
                as400DataTypeProgramParam = new AS400Time(system.getTimeZone());
                break;
            case TIMESTAMP:
                as400DataTypeProgramParam = new AS400Timestamp();
                break;
            case UNSIGNEDBINARY:
                if (programCallParameter.getLength() <= 4) {
                    as400DataTypeProgramParam = new AS400UnsignedBin2();
                } else {
                    as400DataTypeProgramParam = new AS400UnsignedBin4();
                }
                break;
            case ZONED:
                as400DataTypeProgramParam = new AS400ZonedDecimal(programCallParameter.getLength(), programCallParameter.getDecimalPositions());
                break;
            case STRING:
            default:
                as400DataTypeProgramParam = new AS400Text(programCallParameter.getLength(), system);
                break;
        }
        return as400DataTypeProgramParam;
    }
    /**
     * Populates the library list for the AS400 system.
     * @param system             as400 system object
     * @param libraryList        comma-separated list of libraries to add or null/empty string to keep same library list
     * @throws Exception         in case of unexpected errors
     */
    public static void setLibraryList(final AS400 system, String libraryList) throws Exception {
        final CommandCall commandCall = new CommandCall(system);
        if (libraryList != null && !libraryList.isEmpty()) {
            String[] libraries = libraryList.split("\\s*,\\s*");
            for (String library : libraries) {
                commandCall.run("ADDLIBLE LIB(" + library + ")");
            }
        } else {
            commandCall.run("QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
        }
    }
}
