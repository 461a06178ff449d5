package com.velmemex.as400.connector.core.client.operation;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.ServiceProgramCall;
import com.velmemex.as400.connector.core.enums.ProgramCallDataType;
import com.velmemex.as400.connector.core.enums.ProgramCallUsage;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramCallException;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramParameterException;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.parms.ProgramCallParameter;
import com.velmemex.as400.connector.core.util.IBMiOperationUtil;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class IBMiProgramCall defines the Call Program implementation class.
 */
public class IBMiProgramCall {

	private static final Logger logger = LoggerFactory.getLogger(IBMiProgramCall.class);

	private static final String IBMISRVPGMNAME = "/QSYS.LIB/LLLLLL.LIB/PPPPPP.SRVPGM";
	private static final String IBMIPGMNAME = "/QSYS.LIB/LLLLLL.LIB/PPPPPP.PGM";
	
	public Map<String, Object> callProgram(AS400 system, String programName, String programLibrary, String procedureName, Boolean procedureReturnsValue, List<ProgramCallParameter> parameters, Boolean threadSafe, String libraryList) throws AS400TransportException, AS400ProgramCallException {

		// Insertion order keeps results in parameter order.
		Map<String, Object> returnParms = new LinkedHashMap<String, Object>();
		
		// Blank names are rejected here, but the untrimmed name is used in the path.
		if (programName == null || programName.trim().length() < 1) {
			throw new AS400ProgramCallException("AS400 Connector : Program Call : Program name cannot be null or blanks");
		}
		
		if (programLibrary == null || programLibrary.trim().length() < 1) {
			throw new AS400ProgramCallException("AS400 Connector : Program Call : Library name cannot be null or blanks");
		}


		try {
			// The library list is set on the connection before the call object is built.
			IBMiOperationUtil.setLibraryList(system, libraryList);

			ProgramCall programCall = null;
			String programPath = null;

			// Only null or an exactly empty name selects a regular program. A blank name is
			// treated as a procedure.
			if (procedureName != null && !procedureName.equals("")) {
				
				// Every OUT parameter is rewritten to INOUT on the caller's own objects, so
				// createAS400ProgramParameter builds an input buffer from the value set here. The
				// change persists after this method returns, so a reused parameter list reaches
				// later calls as INOUT.
				for (ProgramCallParameter programCallParameter : parameters) {
					/**
					 * For out parameters, the usage is modified to in/out instead of just out, and a value is
					 * set on the parameter: an empty list for arrays, an empty map for data structures and the
					 * data type default value otherwise. In and in/out parameters are left unchanged.
					 */
					if (programCallParameter.getUsage() == ProgramCallUsage.OUT) {
						programCallParameter.setUsage(ProgramCallUsage.INOUT);
						
						// An array, including an array of structures, gets an empty list, so every
						// slot is later written from a null value.
						if (programCallParameter.getCount() != null && programCallParameter.getCount() > 1) {
							programCallParameter.setParameterValue(new ArrayList<>());
						} else {
							if (programCallParameter.getDataType() == ProgramCallDataType.STRUCTURE) {
								programCallParameter.setParameterValue(new LinkedHashMap<String, Object>());
							} else {
								AS400DataType as400Type = IBMiOperationUtil.getAS400DataType(programCallParameter, system);
								programCallParameter.setParameterValue(as400Type.getDefaultValue());
							}
						}
					}
				}
				
				
				// This check runs after the OUT rewrite above, so a rejected list has already been
				// modified.
				if (parameters.size() > 7) {
					throw new AS400ProgramCallException("AS400 Connector : Program Call : Service Program call supports max 7 parameters!");
				}
				
				/**
				 * A procedure is specified, treat the called program as service program
				 */
				programCall = new ServiceProgramCall(system);
				// For example, library MYLIB and program MYPGM give
				// /QSYS.LIB/MYLIB.LIB/MYPGM.SRVPGM.
				programPath = IBMISRVPGMNAME.replace("LLLLLL", programLibrary).replace("PPPPPP", programName);
				((ServiceProgramCall)programCall).setProcedureName(procedureName);
				if (procedureReturnsValue != null && procedureReturnsValue) {
					((ServiceProgramCall)programCall).setReturnValueFormat(ServiceProgramCall.RETURN_INTEGER);
				} else {
					((ServiceProgramCall)programCall).setReturnValueFormat(ServiceProgramCall.NO_RETURN_VALUE);
				}
			} else {
				/**
				 * Regular program call
				 */
				programCall = new ProgramCall(system);
				programPath = IBMIPGMNAME.replace("LLLLLL", programLibrary).replace("PPPPPP", programName);
			}

			programCall.setThreadSafe(threadSafe);
			ProgramParameter[] programParameters = null;
			if (parameters.isEmpty()) {
				programCall.setProgram(programPath);
			} else {
				programParameters = processInputParameters(parameters, system);

				programCall.setProgram(programPath, programParameters);
			}

			IBMiOperationUtil.logAS400Job(logger,"Program Call Processor", programCall.getProgram(), programCall.getServerJob());
			boolean callResult = programCall.run();
			if (!callResult) {
				String errorMessage = getErrorMessageFromProgram(programCall);
				logger.error(errorMessage);
				throw new AS400ProgramCallException(errorMessage);
			}
			// Outputs are read only when at least one parameter exists; the service program return
			// value is read also for a procedure called with no parameters.
			if (!parameters.isEmpty()) {
				returnParms.putAll(processOutputParameters(parameters, programParameters, system));
			}
			/**
			 * If program is service program with return value, retrieve return parameter
			 */
			if ((procedureName != null && !procedureName.equals("")) && (procedureReturnsValue != null && procedureReturnsValue)) {
				AS400Bin4 as400Bin4 = new AS400Bin4();
				// This is put after the parameter map, so it replaces any parameter that is
				// also named srvpgm.returnValue. RETURN_INTEGER makes the return value four
				// bytes, which are decoded as one signed binary integer.
				returnParms.put("srvpgm.returnValue", as400Bin4.toInt(((ServiceProgramCall)programCall).getReturnValue()));
			}
			return returnParms;

		} catch (IOException e) {
			throw new AS400TransportException("AS400 Connector : Program Call Processor : Connection error", e);
		} catch (Exception e) {
			// This also catches the AS400ProgramCallException thrown above and any parameter
			// exception, so their messages are wrapped again behind the "Call error" prefix. A
			// null threadSafe or null parameters list also ends here, as an unboxing or
			// null-pointer failure.
			throw new AS400ProgramCallException("AS400 Connector : Program Call Processor : Call error " + e.getMessage(), e);
		}
	}

	/**
	 * Extract error message string
	 * 
	 * @param program
	 * @return
	 * @throws AS400SecurityException
	 * @throws ErrorCompletingRequestException
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ObjectDoesNotExistException
	 */
	private String getErrorMessageFromProgram(final ProgramCall program) throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException {
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("AS400 Connector : Program Call Processor : Call error").append("\n");
		return IBMiOperationUtil.getErrorString(errorMessage, program.getMessageList());
	}

	/**
	 * Extract output parameters from program call
	 * @param parameters the program call parameters list
	 * @param programParameters the program parameters
	 * @param system the IBM i System Access connection
	 * @return
	 * @throws AS400ProgramParameterException
	 */
	private Map<String, Object> processOutputParameters(List<ProgramCallParameter> parameters, ProgramParameter[] programParameters,
			AS400 system) throws AS400ProgramParameterException {

		LinkedHashMap<String, Object> returnParms = new LinkedHashMap<String, Object>();
		for (int i = 0; i < parameters.size(); i++) {
			ProgramCallParameter programCallParameter = parameters.get(i);

			if (programCallParameter.getUsage() != ProgramCallUsage.IN) {
				// retrieve output data only if parameter is of type OUT or INOUT

				try {
					byte[] outputBuffer = programParameters[i].getOutputData();

					int[] offset = new int[1];
					offset[0]  = 0;
					// The offset is a one-element array so that recursive reads share and advance
					// one cursor. Each top-level parameter restarts at 0 because each has its own
					// output buffer, indexed by i in the same order processInputParameters built
					// them.
					returnParms.put(programCallParameter.getParameterName(), getOutputParameter(outputBuffer, offset, programCallParameter, programCallParameter.getCount(), system));
				} catch (Exception e) {
					throw new AS400ProgramParameterException("Errors while retrieving return parameter value for parameter " + programCallParameter.getParameterName(), e);
				}
			}
		}

		return returnParms;
	}

	/**
	 * Extract values for a parameter from output buffer.
	 * @param buffer the parameters buffer
	 * @param offset the current position in the buffer, advanced as values are read
	 * @param programCallParameter the program call parameter
	 * @param count the count for the parameter
	 * @param system the IBM i System Access connection
	 * @return
	 * @throws AS400ProgramParameterException
	 * @throws AS400SecurityException
	 * @throws ErrorCompletingRequestException
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws ObjectDoesNotExistException
	 */
	private Object getOutputParameter(byte[] buffer, int[] offset, ProgramCallParameter programCallParameter, int count, AS400 system) throws AS400ProgramParameterException, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {

		Object returnParamValue = null;
		// Scalars are read at the shared offset, which then advances by the type length. For
		// example, three 4-byte integers are read at 0, 4 and 8, leaving the offset at 12.
		if (count <= 1 && programCallParameter.getDataType() != ProgramCallDataType.STRUCTURE) {
				AS400DataType as400DataType = IBMiOperationUtil.getAS400DataType(programCallParameter, system);

				returnParamValue = IBMiOperationUtil.getOutputParameterValue(as400DataType, programCallParameter.getParameterName(), buffer, offset[0]);
				offset[0] += as400DataType.getByteLength();
		} else {
			if (count <= 1) {
				//parameter is data structure
				
				returnParamValue = new LinkedHashMap<String, Object>();
				
				List<ProgramCallParameter> returnParmsArray = programCallParameter.getDataStructureElements();

				// Elements are read in declared order, and that order must match the layout
				// written by setInputBuffer. Elements with the same name keep only the last value,
				// but each still advances the offset.
				for (ProgramCallParameter returnParm : returnParmsArray) {
					((LinkedHashMap<String, Object>)returnParamValue).put(returnParm.getParameterName(), getOutputParameter(buffer, offset, returnParm, returnParm.getCount(), system));
				}
			} else {
				//parameter is array of as400 type
				returnParamValue = new ArrayList<>();
				// Each element is read with count 1, so an array of structures reads whole
				// structures back to back.
				for (int i = 0; i < count; i++) {
					((ArrayList<Object>)returnParamValue).add(getOutputParameter(buffer, offset, programCallParameter, 1, system));
				}
			}
		}

		return returnParamValue;
	}

	/**
	 * Create ProgramParameter list for ProgramCall functionality.
	 * 
	 * @param parameters List<ProgramCallParameter> - list of parameters
	 * @param system AS400 - IBM i System Access connection
	 * @return the ProgramParameter list for ProgramCall functionality
	 * @throws AS400ProgramParameterException
	 */
	private ProgramParameter[] processInputParameters(List<ProgramCallParameter> parameters, AS400 system) throws AS400ProgramParameterException {

		ProgramParameter[] parametersList = new ProgramParameter[parameters.size()];

		for (int i = 0; i < parameters.size(); i++) {
			ProgramCallParameter inputParameter = parameters.get(i);
			try {
				parametersList[i] = createAS400ProgramParameter(system, inputParameter);
			} catch (Exception e) {
				logger.warn("Errors while retrieving parameter value. Parameter: {},  message: {}", parameters.get(i).getParameterName(), e.getMessage());
				throw new AS400ProgramParameterException("Errors while retrieving parameter value. Parameter: " + parameters.get(i).getParameterName() + ", message: " + e.getMessage(), e);
			}
		}

		return parametersList;

	}

	/**
	 * Based on ProgramCallParameter, create the ProgramParameter. If the parameter has a value set, it will be included in the inputBuffer for output.
	 * 
	 * @param system
	 * @param inputParameter ProgramCallParameter - the program call parameter
	 * @return
	 * @throws AS400ProgramParameterException
	 * @throws PropertyVetoException
	 * @throws AS400SecurityException
	 * @throws ErrorCompletingRequestException
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws ObjectDoesNotExistException
	 */
	private ProgramParameter createAS400ProgramParameter(AS400 system, ProgramCallParameter inputParameter) throws AS400ProgramParameterException, PropertyVetoException, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {

		// determine input / output lengths
		int parameterSize = getParameterBufferLength(inputParameter, system);

		// construct the parameter results
		ProgramParameter programParameter = null;
		// OUT parameters arrive here only on the regular program path, since the service program
		// path has already rewritten them. They send no input data, only an output length.
		if (inputParameter.getUsage() == ProgramCallUsage.OUT) {
			programParameter = new ProgramParameter();
			programParameter.setOutputDataLength(parameterSize);
		} else {
			// set input buffer with the value set on input parameters
			byte[] inputBuffer = new byte[parameterSize];
			setInputBuffer(inputBuffer, 0, inputParameter, inputParameter.getParameterValue(), system);

			// pass input buffer
			programParameter = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, inputBuffer);

			// if the parameter is IN / OUT, set output data length to be the same as
			// input buffer
			if (inputParameter.getUsage() == ProgramCallUsage.INOUT) {
				// The output length equals the input size, so processOutputParameters reads back
				// the same layout that was written.
				programParameter.setOutputDataLength(parameterSize);
			}
		}

		return programParameter;
	}

	/**
	 * Based on ProgramCallParameter, determine the size of the buffer from ProgramParameter. If the count value is higher than 1, multiply to get the array size
	 * 
	 * @param parameter
	 * @param system
	 * @return
	 * @throws AS400ProgramParameterException
	 * @throws AS400SecurityException
	 * @throws ErrorCompletingRequestException
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws ObjectDoesNotExistException
	 */
	private int getParameterBufferLength(ProgramCallParameter parameter, AS400 system) throws AS400ProgramParameterException, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {

		int bufferLength = 0;

		if (parameter.getDataType() != ProgramCallDataType.STRUCTURE) {
			// parameter is an AS400 type
			bufferLength = IBMiOperationUtil.getAS400DataType(parameter, system).getByteLength();
		} else {
			// parameter is data structure

			for (ProgramCallParameter structureElement : parameter.getDataStructureElements()) {
				bufferLength += getParameterBufferLength(structureElement, system);
			}
		}

		// Arrays multiply the element size, and nested structures sum first and then multiply. For
		// example, a structure of a 4-byte integer and a 10-byte text field with count 3 needs (4
		// + 10) * 3 = 42 bytes. A count of 0 or 1 is not multiplied.
		if (parameter.getCount() > 1) {
			// parameter is array, length multiply by the count value
			bufferLength = bufferLength * parameter.getCount();
		}

		return bufferLength;
	}

	/**
	 * Write the parameter value (array elements and data structure elements included) to the input buffer
	 * and return the offset following the written data
	 * 
	 * @param inputBuffer
	 * @param inputBufferOffset
	 * @param parameter
	 * @param parameterValue
	 * @param system
	 * @return
	 * @throws AS400ProgramParameterException
	 */
	private int setInputBuffer(byte[] inputBuffer, int inputBufferOffset, ProgramCallParameter parameter, Object parameterValue, AS400 system) throws AS400ProgramParameterException {

		Object parameterValuesElement = null;
		int count = parameter.getCount();

		List<Object> parameterValuesArray = new ArrayList<>();

		if (count <= 1) {
			parameterValuesArray.add(parameterValue);
		} else {
			// parameter is array of values
			if (parameterValue != null && !(parameterValue instanceof ArrayList<?>)) {
				throw new AS400ProgramParameterException("Array parameter value must be an ArrayList<Object>! Parameter " + parameter.getParameterName() + " has value of type " + parameterValue.getClass().getName());
			}

			if (parameterValue == null) {
				parameterValue = new ArrayList<Object>();
			}

			parameterValuesArray.addAll((ArrayList<Object>) parameterValue);
		}

		// More values than count is rejected, while fewer is allowed and the missing slots are
		// passed as null. A count of 0 always fails here, because the single-value branch above
		// already holds one entry.
		if (parameterValuesArray.size() > count) {
			throw new AS400ProgramParameterException("Parameter " + parameter.getParameterName() + " error: value array has " + parameterValuesArray.size() + " elements which exceeds max count of " + count);
		}

		for (int i = 0; i < count; i++) {

			parameterValuesElement = null;
			if (i < parameterValuesArray.size()) {
				parameterValuesElement = parameterValuesArray.get(i);
			}

			if (parameter.getDataType() != ProgramCallDataType.STRUCTURE) {
				// parameter is an AS400 type

				inputBufferOffset = setInputParameterValue(inputBuffer, inputBufferOffset, parameter, parameterValuesElement, system);
			} else {
				// parameter is data structure
				if (parameterValuesElement != null && !(parameterValuesElement instanceof LinkedHashMap<?, ?>)) {
					throw new AS400ProgramParameterException("Data Structure parameter value must be LinkedHashMap<String, Object>! Parameter " + parameter.getParameterName() + "[" + i + "] has a value of type " + parameterValuesElement.getClass().getName());
				}

				for (ProgramCallParameter DSElement : parameter.getDataStructureElements()) {

					Object DSElementValue = null;
					if (parameterValuesElement != null) {
						DSElementValue = ((LinkedHashMap<String, Object>) parameterValuesElement).get(DSElement.getParameterName());
					}

					// Nested arrays and structures recurse, so the same array and structure checks
					// apply at every level. The returned offset carries the write position on to
					// the next element.
					if (DSElement.getDataType() != ProgramCallDataType.STRUCTURE && DSElement.getCount() <= 1) {
						// data structure parameter is an AS400 type
						inputBufferOffset = setInputParameterValue(inputBuffer, inputBufferOffset, DSElement, DSElementValue, system);
					} else {
						// parameter is complex
						inputBufferOffset = setInputBuffer(inputBuffer, inputBufferOffset, DSElement, DSElementValue, system);
					}
				}
			}
		}

		// This walks the same layout as getParameterBufferLength, so a complete write ends exactly
		// at the buffer length.
		return inputBufferOffset;

	}

	/**
	 * Set the parameterValue on the provided inputBuffer, at the inputBufferOffset position
	 * 
	 * @param inputBuffer
	 * @param inputBufferOffset
	 * @param parameter
	 * @param parameterValue
	 * @param system
	 * @return
	 * @throws AS400ProgramParameterException
	 */
	private int setInputParameterValue(byte[] inputBuffer, int inputBufferOffset, ProgramCallParameter parameter, Object parameterValue, AS400 system) throws AS400ProgramParameterException {

		try {

			AS400DataType as400Type = IBMiOperationUtil.getAS400DataType(parameter, system);

			as400Type.toBytes(IBMiOperationUtil.getParameterValue(system, as400Type, parameter.getParameterName(), parameterValue), inputBuffer, inputBufferOffset);
			inputBufferOffset += as400Type.getByteLength();

		} catch (Exception e) {
			// Every failure is reported with this message, whatever its cause, including a value
			// that does not fit the buffer.
			throw new AS400ProgramParameterException("Parameter " + parameter.getParameterName() + " error: failed to set default parameter value", e);
		}

		return inputBufferOffset;

	}

}
