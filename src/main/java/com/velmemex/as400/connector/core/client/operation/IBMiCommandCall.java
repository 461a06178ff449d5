/*
 * Runs one CL command on an IBM i system through the Toolbox CommandCall and turns its outcome
 * into the connector's exceptions. The server job is logged and the configured library list
 * applied before the command runs; when the run reports failure, the error text is built from the
 * command's message list.
 */
package com.velmemex.as400.connector.core.client.operation;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.velmemex.as400.connector.core.error.exception.AS400CommandCallException;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.util.IBMiOperationUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call a command
 *
 */
public class IBMiCommandCall {
	private static final Logger logger = LoggerFactory.getLogger(IBMiCommandCall.class);

	public void callCommand(AS400 system, String command, String libraryList) throws AS400TransportException, AS400CommandCallException{		
		
		CommandCall commandCall =new CommandCall(system);
		
		try {						
			// A null command is logged as "no commandCall", and the library list is applied before
			// run so that it is in place when the command executes.
			IBMiOperationUtil.logAS400Job(logger, "Command Call Processor",command != null ? command.trim() : "no commandCall", commandCall.getServerJob());
			IBMiOperationUtil.setLibraryList(system, libraryList);
			
			// run returns false when the command failed, and its message list then holds the
			// reasons.
			if (!commandCall.run(command)) {
				String errorMessage=getErrorMessageFromCommand(commandCall);
				logger.error(errorMessage);		
				throw new AS400CommandCallException(errorMessage);					
			}		
						
		} catch (IOException e) {		
			// Only IOException becomes AS400TransportException, the one exception
			// IBMiConnector.callCommand reconnects and retries on.
			throw new AS400TransportException("AS400 Connector : Command Call Processor : Connection error", e);
		} catch (Exception e) {			
			// Any other exception, including the AS400CommandCallException thrown just above, is
			// wrapped again with this prefix, so a failed command is not retried.
			throw new AS400CommandCallException("AS400 Connector : Command Call Processor : Call error "+ e.getMessage(), e);		
		}
	}	
	
	private String getErrorMessageFromCommand(CommandCall command)	throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,	ObjectDoesNotExistException {
		StringBuilder errorMessage = new StringBuilder();
		// The fixed header goes first on its own line; getErrorString then appends the command's
		// messages after it.
		errorMessage.append("AS400 Connector : Command Call Processor : Call error").append("\n");
		return IBMiOperationUtil.getErrorString(errorMessage, command.getMessageList());		
	}			
}
