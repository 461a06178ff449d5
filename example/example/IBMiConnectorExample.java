/*
 * Walks one connector through each kind of host operation in turn. CL commands set up a library, a
 * data queue and a table. A program and a service program procedure are then called, and plain and
 * record-format entries are written to the queue and read back. Finally the provider's connections
 * are closed. Every call goes through the single IBMiConnector built from the three arguments, and
 * the setup commands come first because the later queue and format calls name the objects they
 * create.
 */
package example;

import com.velmemex.as400.connector.core.client.IBMiConnector;
import com.velmemex.as400.connector.core.enums.ProgramCallDataType;
import com.velmemex.as400.connector.core.enums.ProgramCallUsage;
import com.velmemex.as400.connector.core.error.exception.AS400CommandCallException;
import com.velmemex.as400.connector.core.parms.ProgramCallParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Example: connects to an IBM i (or the stand-in host of stubs/), runs CL commands, calls a
 * program and a service program procedure, writes and reads data queue entries, disconnects.
 * Arguments: system user password.
 */
public class IBMiConnectorExample {

	public static void main(String[] args) throws Exception {
		IBMiConnector connector = new IBMiConnector(args[0], args[1], args[2]);
		// Each setup command goes through command(), which prints a failure instead of throwing,
		// so running the example again after the objects exist still reaches the calls below.
		command(connector, "CRTLIB LIB(EXAMPLE)");
		command(connector, "CRTDTAQ DTAQ(EXAMPLE/ORDERQ) MAXLEN(200)");
		command(connector, "RUNSQL SQL('CREATE TABLE EXAMPLE/ORDER (ITEM CHAR(10), PRICE DECIMAL(7,2), QTY NUMERIC(5,0))')");

		LinkedHashMap<String, Object> customer = new LinkedHashMap<>();
		customer.put("NAME", "ACME");
		customer.put("NUMBER", 4711);
		// CUSTOMER is a structure: its subfield list describes NAME and NUMBER, and the customer
		// map supplies their values by name. QUANTITIES is an array of count three with three
		// values, since more values than the count are refused. STATUS is output only, so it
		// carries no value.
		List<ProgramCallParameter> parameters = new ArrayList<>(Arrays.asList(
				new ProgramCallParameter("AMOUNT", ProgramCallDataType.PACKED, 9, 2, ProgramCallUsage.INOUT, 1, null, "1234.56"),
				new ProgramCallParameter("CUSTOMER", ProgramCallDataType.STRUCTURE, 0, 0, ProgramCallUsage.INOUT, 1, Arrays.asList(
						new ProgramCallParameter("NAME", ProgramCallDataType.STRING, 10, 0, ProgramCallUsage.INOUT, 1, null, null),
						new ProgramCallParameter("NUMBER", ProgramCallDataType.INTEGER, 4, 0, ProgramCallUsage.INOUT, 1, null, null)), customer),
				new ProgramCallParameter("QUANTITIES", ProgramCallDataType.SHORT, 2, 0, ProgramCallUsage.INOUT, 3, null, new ArrayList<Object>(Arrays.asList(1, 2, 3))),
				new ProgramCallParameter("STATUS", ProgramCallDataType.STRING, 8, 0, ProgramCallUsage.OUT, 1, null, null)));
		// With no procedure name and the fourth argument false this calls a program; the printed
		// map holds the values that come back, keyed by parameter name.
		System.out.println("Program EXAMPLE/ORDERPGM returned " + connector.callProgram("ORDERPGM", "EXAMPLE", null, false, false, parameters));

		List<ProgramCallParameter> procedureParameters = new ArrayList<>(Arrays.asList(
				new ProgramCallParameter("ORDER", ProgramCallDataType.INTEGER, 4, 0, ProgramCallUsage.IN, 1, null, 42)));
		// Naming the procedure and passing true calls checkOrder in the service program ORDERSRV;
		// its result is read from the returned map under srvpgm.returnValue, next to any returned
		// parameters.
		System.out.println("Procedure checkOrder returned " + connector.callProgram("ORDERSRV", "EXAMPLE", "checkOrder", true, false, procedureParameters).get("srvpgm.returnValue"));

		connector.writeDataQueue("ORDERQ", "EXAMPLE", "order 42 shipped", null, null, null);
		// The read waits up to five seconds for an entry; false takes the entry off the queue,
		// where true would leave it, and getValue() gives the entry's text.
		System.out.println("Read from EXAMPLE/ORDERQ: " + connector.readDataQueueProcessor("ORDERQ", "EXAMPLE", null, null, 5, false, null, null).getValue());
		// With record format ORDER in EXAMPLE, the JSON object's values are written into the
		// fields of the table created above, matched by field name.
		connector.writeDataQueue("ORDERQ", "EXAMPLE", "{\"ITEM\":\"WIDGET\",\"PRICE\":\"19.99\",\"QTY\":\"3\"}", null, "ORDER", "EXAMPLE");
		// Reading through the same format turns the entry back into field names and values.
		System.out.println("Read through format ORDER: " + connector.readDataQueueProcessor("ORDERQ", "EXAMPLE", null, null, 5, false, "ORDER", "EXAMPLE").getValue());

		// Closes the provider's pooled connections; the connector is not used after this.
		connector.getIBMiConnectionProvider().disconnect();
	}

	/**
	 * Only AS400CommandCallException is caught, so connection failures still end the program.
	 */
	private static void command(IBMiConnector connector, String command) throws Exception {
		try {
			connector.callCommand(command);
			System.out.println("Command " + command + " completed");
		} catch (AS400CommandCallException e) {
			System.out.println("Command " + command + " failed: " + e.getMessage());
		}
	}
}
