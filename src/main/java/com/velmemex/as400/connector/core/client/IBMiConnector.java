package com.velmemex.as400.connector.core.client;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ConnectionPoolException;
import com.velmemex.as400.connector.core.client.operation.IBMiCommandCall;
import com.velmemex.as400.connector.core.client.operation.IBMiDataQueue;
import com.velmemex.as400.connector.core.client.operation.IBMiProgramCall;
import com.velmemex.as400.connector.core.enums.SearchType;
import com.velmemex.as400.connector.core.error.exception.AS400CommandCallException;
import com.velmemex.as400.connector.core.error.exception.AS400DataQueueReadException;
import com.velmemex.as400.connector.core.error.exception.AS400DataQueueWriteException;
import com.velmemex.as400.connector.core.error.exception.AS400LicenseException;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramCallException;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.parms.ProgramCallParameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs program calls, command calls and data queue reads and writes on connections taken from an
 * IBMiConnectionProvider. Only an AS400TransportException leads to another attempt; any other
 * exception propagates at once.
 */
public class IBMiConnector {
	private static final Logger logger = LoggerFactory.getLogger(IBMiConnector.class);

	/**
	 * Seconds.
	 */
	private static final int MAX_DQ_WAIT_TIME = 30;
	/**
	 * Value in milliseconds, passed with the attempt count to validateOrReconnect after each
	 * transport failure.
	 */
	private static final long RECONNECT_WAIT_TIME = 10000;
	/**
	 * This is the total number of attempts, not extra ones. A value of 7 means the first try plus
	 * up to 6 retries, logged as "retry 1 of 7" through "retry 6 of 7", and the seventh failure is
	 * rethrown.
	 */
	private static final int MAX_PROCESSOR_RETRIES = 7;

	private IBMiConnectionProvider ibMiConnectionProvider;

	private IBMiConnectionProperties ibMiConnectionProperties;

	private IBMiDataQueue ibMiDataQueue;
	private IBMiProgramCall ibMiProgramCall;
	private IBMiCommandCall ibMiCommandCall;

	/*
	 * Constructors
	 */
	public IBMiConnector(IBMiConnectionProvider ibMiConnectionProvider) {
		this.ibMiConnectionProvider = ibMiConnectionProvider;
		this.ibMiConnectionProperties = ibMiConnectionProvider.getIbMiConnectionProperties();
	}

	// Connect to IBM i system using connection properties
	public IBMiConnector(IBMiConnectionProperties properties) throws AS400TransportException, AS400LicenseException {

		this.ibMiConnectionProperties = properties;
		this.ibMiConnectionProvider = new IBMiConnectionProvider(properties);
	}

	// Connect to IBM i system using system name, secured id and password
	public IBMiConnector(String system, String userId, String password) throws AS400TransportException, AS400LicenseException {
		ibMiConnectionProperties = new IBMiConnectionProperties().setEndpoint(system).setUserId(userId).setPassword(password);
		this.ibMiConnectionProvider = new IBMiConnectionProvider(ibMiConnectionProperties);
	}

	/**
	 * Leaves the provider and properties null, so both must be set through the setters before any
	 * operation is called.
	 */
	public IBMiConnector() {
	}

	/**
	 * Call a program with flag to specify if the procedure returns a value
	 * 
	 * @param programName
	 * @param programLibraryList
	 * @param procedureName
	 * @param procedureReturnsValue
	 * @param threadSafe
	 * @param parameters
	 * @return Map<String, Object> containing the name and returned values of
	 *         parameters
	 */
	public Map<String, Object> callProgram(String programName, String programLibraryList, String procedureName, Boolean procedureReturnsValue, Boolean threadSafe,
			List<ProgramCallParameter> parameters) throws AS400TransportException, AS400ProgramCallException, AS400LicenseException, ConnectionPoolException {
		// A new operation object is created on every call, so one injected through
		// setIbMiProgramCall is replaced here.
		ibMiProgramCall = new IBMiProgramCall();
		Map<String, Object> returnParms = new LinkedHashMap<>();

		AS400 system = null;

		try {
			for (int i = 0; i < MAX_PROCESSOR_RETRIES; i++) {
				// Each attempt takes a connection from the provider. A failed attempt gives it back
				// before the next one, and the finally block returns the one still held, if any.
				system = ibMiConnectionProvider.getConnection(AS400.COMMAND);
				try {
					returnParms = ibMiProgramCall.callProgram(system, programName, programLibraryList, procedureName, procedureReturnsValue, parameters, threadSafe,
							this.ibMiConnectionProperties.getLibraryList());
					break;
				} catch (AS400TransportException te) {
					if (i < MAX_PROCESSOR_RETRIES - 1) {
						logger.warn("AS400 Connector : Program Call Processor : Connection error, retry " + (i + 1) + " of " + MAX_PROCESSOR_RETRIES);
						ibMiConnectionProvider.returnConnection(system);
						system = null;
						// Only the program call path disconnects before asking the provider to
						// validate or reconnect.
						ibMiConnectionProvider.disconnect();
						ibMiConnectionProvider.validateOrReconnect(AS400.COMMAND, MAX_PROCESSOR_RETRIES, RECONNECT_WAIT_TIME, "Program Call Processor");
					} else {
						throw te;
					}
				}
			}
		} finally {
			// Runs once after the loop ends, whether it broke on success or left by a thrown
			// exception. No connection is held when taking one failed.
			if (system != null) {
				ibMiConnectionProvider.returnConnection(system);
			}
		}
		return returnParms;
	}

	/**
	 * Get a data queue entry
	 * 
	 * @param dtaq Data queue name
	 * @param dtaqKey Key value for keyed data queue.
	 * @param dtaqKeySearchType The type of search comparison to perform on a keyed
	 *                          data queue.
	 * @param dtaqWaitTime      The maximum length of time in seconds to wait for
	 *                          data queue entry.
	 * @param dtaqPeek          <code>true</code> Data queue entry will not be
	 *                          removed from the data queue; <code>false</code>
	 *                          Data queue entry will be removed from the data
	 *                          queue.
	 * @return <Java.lang.Object> result object. if key data queue, String Key as
	 *         <code>entry.getKey()</code>, <code>entry.getValue()</code>
	 */
	public Map.Entry<String,Object> readDataQueueProcessor(String dtaq,String library, String dtaqKey, SearchType dtaqKeySearchType, int dtaqWaitTime, Boolean dtaqPeek,String extFormatName,String extFormatLibrary)
			throws AS400DataQueueReadException, AS400TransportException, AS400LicenseException {
		ibMiDataQueue = new IBMiDataQueue();
		Map.Entry<String,Object> result = null;

		// Each attempt gets its own connection and gives it back in the finally block, including
		// the attempt that succeeds.
		for (int i = 0; i < MAX_PROCESSOR_RETRIES; i++) {
			AS400 system = ibMiConnectionProvider.getConnection(AS400.DATAQUEUE);
			try {
				result = ibMiDataQueue.readDataQueue(system, dtaq,library, dtaqKey, dtaqKeySearchType, dtaqWaitTime, dtaqPeek,extFormatName,extFormatLibrary);
				break;
			} catch (AS400TransportException te) {
				if (i < MAX_PROCESSOR_RETRIES - 1) {
					logger.warn("AS400 Connector : Read Data Queue Processor : Connection error, retry " + (i + 1) + " of " + MAX_PROCESSOR_RETRIES);
					ibMiConnectionProvider.validateOrReconnect(AS400.COMMAND, MAX_PROCESSOR_RETRIES, RECONNECT_WAIT_TIME, "Read Data Queue Processor");
				} else {
					throw te;
				}
			} finally {
				ibMiConnectionProvider.returnConnection(system);
			}
		}
		// Null when the queue gave no entry within dtaqWaitTime.
		return result;
	}

	/**
	 * Write a data queue entry
	 * 
	 * @param dtaq      Data queue name
	 * @param dtaqKey   Key value for keyed data queue.
	 */
	public void writeDataQueue(String dtaq, String library, String dqEntry, String dtaqKey,String extFormatName,String extFormatLibrary)
			throws AS400DataQueueWriteException, AS400TransportException, AS400LicenseException, ConnectionPoolException {
		// Replaces any instance set through setIbMiDataQueue.
		ibMiDataQueue = new IBMiDataQueue();

		// Uses the same attempt and connection rules as readDataQueueProcessor.
		for (int i = 0; i < MAX_PROCESSOR_RETRIES; i++) {
			AS400 system = ibMiConnectionProvider.getConnection(AS400.DATAQUEUE);
			try {
				ibMiDataQueue.writeDataQueue(system, dtaq, library, dqEntry, dtaqKey,extFormatName,extFormatLibrary);
				break;
			} catch (AS400TransportException te) {
				if (i < MAX_PROCESSOR_RETRIES - 1) {
					logger.warn("AS400 Connector : Write Data Queue Processor : Connection error, retry " + (i + 1) + " of " + MAX_PROCESSOR_RETRIES);
					ibMiConnectionProvider.validateOrReconnect(AS400.COMMAND, MAX_PROCESSOR_RETRIES, RECONNECT_WAIT_TIME, "Write Data Queue Processor");
				} else {
					throw te;
				}
			} finally {
				ibMiConnectionProvider.returnConnection(system);
			}
		}
	}

	/**
	 * Runs a command with the connection's library list. It follows the same attempt rule as
	 * callProgram, and every attempt's connection is returned.
	 */
	public void callCommand(String command) throws AS400CommandCallException, AS400TransportException, AS400LicenseException {
		ibMiCommandCall = new IBMiCommandCall();
		for (int i = 0; i < MAX_PROCESSOR_RETRIES; i++) {
			AS400 system = ibMiConnectionProvider.getConnection(AS400.COMMAND);
			try {
				ibMiCommandCall.callCommand(system, command, ibMiConnectionProperties.getLibraryList());
				break;
			} catch (AS400TransportException te) {
				if (i < MAX_PROCESSOR_RETRIES - 1) {
					logger.warn("AS400 Connector : Command Call Processor : Connection error, retry " + (i + 1) + " of " + MAX_PROCESSOR_RETRIES);
					ibMiConnectionProvider.validateOrReconnect(AS400.COMMAND, MAX_PROCESSOR_RETRIES, RECONNECT_WAIT_TIME, "Command Call Processor");
				} else {
					throw te;
				}
			} finally {
				ibMiConnectionProvider.returnConnection(system);
			}
		}
	}

	/*
	 * Getter / Setter
	 */

	public IBMiDataQueue getIbMiDataQueue() {
		return ibMiDataQueue;
	}

	public void setIbMiDataQueue(IBMiDataQueue ibMiDataQueue) {
		this.ibMiDataQueue = ibMiDataQueue;
	}

	public IBMiProgramCall getIbMiProgramCall() {
		return ibMiProgramCall;
	}

	public void setIbMiProgramCall(IBMiProgramCall ibMiProgramCall) {
		this.ibMiProgramCall = ibMiProgramCall;
	}

	public IBMiCommandCall getIbMiCommandCall() {
		return ibMiCommandCall;
	}

	public void setIbMiCommandCall(IBMiCommandCall ibMiCommandCall) {
		this.ibMiCommandCall = ibMiCommandCall;
	}

	public IBMiConnectionProvider getIBMiConnectionProvider() {
		return ibMiConnectionProvider;
	}

	public void setIbMiConnectionProvider(IBMiConnectionProvider ibMiConnectionProvider) {
		this.ibMiConnectionProvider = ibMiConnectionProvider;
	}

	public IBMiConnectionProperties getIbMiConnectionProperties() {
		return ibMiConnectionProperties;
	}

	public void setIbMiConnectionProperties(IBMiConnectionProperties ibMiConnectionProperties) {
		this.ibMiConnectionProperties = ibMiConnectionProperties;
	}
}
