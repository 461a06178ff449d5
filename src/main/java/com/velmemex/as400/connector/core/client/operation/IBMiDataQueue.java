/*
 * Reads and writes entries on IBM i data queues, keyed or not, through the IBM Toolbox for Java. A
 * read builds the queue's QSYS path from library and name and takes the keyed path only when a key
 * is given. It returns the entry either as a trimmed string or, when an external format name is
 * given, as a field-name-to-value map laid out by that record format. A write runs the other way,
 * turning a plain string or a JSON object into entry bytes. Record formats are fetched once per
 * library/name pair and kept in a static map that all instances share. IO failures become
 * AS400TransportException, which IBMiConnector retries on, and other failures become read or write
 * exceptions.
 */
package com.velmemex.as400.connector.core.client.operation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.velmemex.as400.connector.core.enums.SearchType;
import com.velmemex.as400.connector.core.error.exception.AS400DataQueueReadException;
import com.velmemex.as400.connector.core.error.exception.AS400DataQueueWriteException;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramParameterException;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.util.IBMiOperationUtil;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Data Queue related operations
 *
 */
public class IBMiDataQueue {
	private static final Logger logger = LoggerFactory.getLogger(IBMiDataQueue.class);

	/**
	 * readDataQueue replaces LLLLLL with the library and DDDDDD with the queue name, so library
	 * MYLIB and queue ORDERS give /QSYS.LIB/MYLIB.LIB/ORDERS.DTAQ.
	 */
	private static final String IBMIDTAQNAME = "/QSYS.LIB/LLLLLL.LIB/DDDDDD.DTAQ";

	/**
	 * Keyed by trimmed "library/name". It is static and concurrent so every instance and thread
	 * shares it, and nothing here removes an entry, so a format is fetched from the system once
	 * for the life of the class.
	 */
	private static Map<String, RecordFormat> externalFormats = new ConcurrentHashMap<>();
	
	public Map.Entry<String,Object> readDataQueue(AS400 system, String dtaq,String library, String dtaqKey, SearchType dtaqKeySearchType, int dtaqWaitTime, Boolean dtaqPeek,String extFormatName,String extFormatLibrary)
			throws AS400DataQueueReadException, AS400TransportException {
		
		// These checks throw before the try, so their messages reach the caller without the "Read
		// error" prefix added below.
		if (dtaq==null||dtaq.trim().length()<1)
			throw new AS400DataQueueReadException("AS400 Connector : Data Queue Read : Queue name cannot be null or blanks");
		if (library==null||library.trim().length()<1)
			throw new AS400DataQueueReadException("AS400 Connector : Data Queue Read : Library name cannot be null or blanks");

		Map.Entry<String,Object> result = null;
		try {
			String dataQueue = IBMIDTAQNAME.replace("LLLLLL", library).replace("DDDDDD", dtaq);
			// Any non-null key, even an empty one, selects the keyed path, which then needs a
			// non-null search type because getSearchCode is called on it.
			if(dtaqKey!=null)
				result = getKeyedDataQueueEntry(system,dtaqKey, dataQueue, dtaqKeySearchType, dtaqWaitTime, dtaqPeek,extFormatName,extFormatLibrary);
			else 
			   result = getNonkeyedDataQueueEntry(system, dataQueue, dtaqWaitTime, dtaqPeek,extFormatName,extFormatLibrary);
		} catch (IOException e) {
			// This mapping is what makes IBMiConnector's read loop reconnect and retry; the catch
			// below wraps every other exception, including the format errors from getDQEntryValue,
			// so those are not retried.
			throw new AS400TransportException("AS400 Connector : Data Queue Read : Connection error", e);
		} catch (Exception e) {
			throw new AS400DataQueueReadException("AS400 Connector : Data Queue Read : Read error: " + e.getMessage(), e);
		}
		return result;
	}

	private Map.Entry<String,Object> getNonkeyedDataQueueEntry(AS400 system, String dataQueue, int dtaqWaitTime, Boolean dtaqPeek,String extFormatName,String extFormatLibrary) throws Exception {
		Map.Entry<String,Object> result = null;
		DataQueue dq = new DataQueue(system, dataQueue);	
		DataQueueEntry dqEntry;
		// dtaqPeek is unboxed here, so a null value throws NullPointerException, which
		// readDataQueue reports as a read error; peek leaves the entry on the queue and read
		// removes it.
		if (dtaqPeek) {
			dqEntry = dq.peek(dtaqWaitTime);
		} else {
			dqEntry = dq.read(dtaqWaitTime);
		}
		// A null entry means none arrived within the wait time, and the method then returns null;
		// a non-keyed entry is paired with an empty-string key.
		if (dqEntry != null) {
			result = new AbstractMap.SimpleEntry<String,Object>("", getDQEntryValue(system,dqEntry,extFormatName,extFormatLibrary));
		}
		return result;
	}

	private Map.Entry<String,Object> getKeyedDataQueueEntry(AS400 system, String dtaqKey, String dataQueue, SearchType dtaqKeySearchType, int dtaqWaitTime, Boolean dtaqPeek,String extFormatName,String extFormatLibrary) throws Exception {
		Map.Entry<String,Object> result = null;
		KeyedDataQueue kd = new KeyedDataQueue(system, dataQueue);

		int keyLength = kd.getKeyLength();
		// The key is sized to the queue's key length: with length 10, "A1" becomes "A1" followed
		// by 8 spaces.
		String padDtaqKey = padString(dtaqKey, keyLength);
		KeyedDataQueueEntry dqEntry;
		if (dtaqPeek) {
			dqEntry = kd.peek(padDtaqKey, dtaqWaitTime, dtaqKeySearchType.getSearchCode());
		} else {
			dqEntry = kd.read(padDtaqKey, dtaqWaitTime, dtaqKeySearchType.getSearchCode());
		}
		if (dqEntry != null) {
			// The returned key is the entry's key text with its padding trimmed off.
			result = new AbstractMap.SimpleEntry<String,Object>(dqEntry.getKeyString().trim(), getDQEntryValue(system,dqEntry,extFormatName,extFormatLibrary) );
		}	
		return result;
	}

	/*
	 * Map the entry to its fields when an external format is given, otherwise
	 * return the entry as a trimmed string
	 */
	private Object getDQEntryValue(AS400 system, DataQueueEntry dqEntry,String extFormatName,String extFormatLibrary) throws Exception {
		Object returnValue = null;
			
		// A format is used only for a non-null, non-empty name; a null or blank library falls back
		// to *LIBL.
		if(extFormatName!=null && !"".equals(extFormatName) ) {
			if((extFormatLibrary==null)||("".equals(extFormatLibrary.trim())))
				extFormatLibrary="*LIBL";
			RecordFormat recordFormat;
			Record record;
			
			try {
				recordFormat = getRecordFormat(system, extFormatName, extFormatLibrary);
				record = new Record(recordFormat);	
				// The entry's raw bytes are laid onto the format; a failure here is logged and
				// thrown as a read error, which readDataQueue wraps once more.
				record.setContents(dqEntry.getData());
			} catch (Exception e) {
				logger.warn("Errors while retrieving data queue entry with external format " + extFormatLibrary + "/" + extFormatName + ",  message: " + e.getMessage());
				throw new AS400DataQueueReadException("Errors while retrieving data queue entry with external format " + extFormatLibrary + "/" + extFormatName +",  message: " + e.getMessage(), e);
			}

			// LinkedHashMap keeps the fields in the record format's order.
			LinkedHashMap<String, Object> formatValue = new LinkedHashMap<>();	
			for (int i = 0; i < recordFormat.getNumberOfFields(); i++) {
				try {				
					formatValue.put(recordFormat.getFieldDescription(i).getFieldName(), record.getField(i));
				} catch (Exception e) {
					logger.warn("Errors while retrieving data queue entry with external format " + extFormatLibrary + "/" + extFormatName + " for field " + recordFormat.getFieldDescription(i).getFieldName() + ",  message: " + e.getMessage());
					throw new AS400DataQueueReadException("Errors while retrieving data queue entry with external format " +extFormatLibrary + "/" + extFormatName + " for field " + recordFormat.getFieldDescription(i).getFieldName() + ",  message: " + e.getMessage(), e);
				}
			}
			returnValue=formatValue;
		}
		else {
			returnValue=dqEntry.getString().trim();
		}
		return returnValue;
	}

	private String padString(String inputString, int stringLength) {
		String result;
		// The value is left-justified and padded with spaces, then cut to the length, so
		// "CUSTOMER12" with length 4 becomes "CUST".
		result = String.format("%1$-" + stringLength + "s", inputString);
		if (result.length() > stringLength) {
			result = result.substring(0, stringLength);
		}
		return result;
	}

	public void writeDataQueue(AS400 system, String dtaq, String library, String dqEntry, String dtaqKey,String extFormatName,String extFormatLibrary) throws AS400TransportException, AS400DataQueueWriteException {		
		try {	
			String dataQueueString = "/QSYS.LIB/" + library + ".LIB/" + dtaq + ".DTAQ";					
			byte[] dqEntryBytes =getDQEntryBytes(system,dqEntry,extFormatName,extFormatLibrary);
			
			CharConverter charConverter = new CharConverter();		
			if (dtaqKey==null) {
				DataQueue dataQueue = new DataQueue(system, dataQueueString);
				dataQueue.write(dqEntryBytes);
			} else {
				KeyedDataQueue keyedDataQueue = new KeyedDataQueue(system, dataQueueString);
				int keyLength = keyedDataQueue.getKeyLength();
				// The key is padded or cut to the queue's key length by the same rule reads use,
				// then converted to bytes with a default CharConverter.
				keyedDataQueue.write(charConverter.stringToByteArray(padString(dtaqKey, keyLength)), dqEntryBytes);
			}
		} catch (ConnectionDroppedException e) {
			// ConnectionDroppedException is unchecked in the Toolbox, so it must be caught before
			// the generic Exception; otherwise it would surface as a write error and IBMiConnector
			// would not retry.
			throw new AS400TransportException("AS400 Connector : Write Data Queue Processor : Connection Dropped", e);
		} catch (IOException e) {
			throw new AS400TransportException("AS400 Connector : Write Data Queue Processor : Connection error", e);
		} catch (Exception e) {
			throw new AS400DataQueueWriteException("AS400 Connector : Write Data Queue Processor : Write error " + e.getMessage(), e);
		} 
	}
	
	private byte[] getDQEntryBytes(AS400 system, String dqEntry, String extFormatName,	String extFormatLibrary) throws AS400SecurityException,  InterruptedException, IOException, AS400Exception, AS400DataQueueWriteException {
		byte[] dqBytes =null;
			
		// The same rule as on read decides whether a format applies and defaults the library to
		// *LIBL.
		if( extFormatName!=null && !"".equals(extFormatName)) {
			if((extFormatLibrary==null)||("".equals(extFormatLibrary.trim())))
				extFormatLibrary="*LIBL";
			
			
			ObjectMapper mapper = new ObjectMapper();

			Map<String,Object> dqEntryRef = null;
			try {
				// The entry must be a JSON object; it is parsed into string values, and malformed
				// or non-object JSON becomes the write exception below.
				dqEntryRef = (Map) mapper.readValue(dqEntry, new TypeReference<Map<String,String>>(){});
			}catch (Exception e) {				
				throw new AS400DataQueueWriteException("Data Queue Entry must be a JSON String that serializable to Map<String, Object> when the external format is specified!", e);
			}

			RecordFormat recordFormat = getRecordFormat(system, extFormatName, extFormatLibrary);
			Record record = new Record(recordFormat);

			FieldDescription fieldDescriptions[] = recordFormat.getFieldDescriptions();

			for (FieldDescription fieldDescription:  fieldDescriptions) {
				// Each field is looked up by its format field name; a missing field is passed on
				// as null, and getParameterValue decides what value it gets.
				Object fieldValue = dqEntryRef.get(fieldDescription.getFieldName());
				if (fieldValue == null)
					logger.warn("Data Value is not provided for field " + fieldDescription.getFieldName() + "; using defaults");

				try {
					record.setField(fieldDescription.getFieldName(), IBMiOperationUtil.getParameterValue(	system, fieldDescription.getDataType(), fieldDescription.getFieldName(), fieldValue));
				} catch (AS400ProgramParameterException e) {
					throw new AS400DataQueueWriteException("Invalid data value for field " + fieldDescription.getFieldName(), e);
				}
			}
		
			// The bytes follow the format's layout, with each field at its own offset.
			dqBytes = record.getContents();		
		}
		else {
			CharConverter charConverter = new CharConverter();	
			// With no format, the string itself is converted to the entry bytes.
			dqBytes = charConverter.stringToByteArray(dqEntry);
		}
		return dqBytes;	
	}
    

	private RecordFormat getRecordFormat(AS400 system, String extFormatName,	String extFormatLibrary) throws AS400Exception,	AS400SecurityException, InterruptedException, IOException {
		// Trimming the parts of the key makes " MYLIB" and "MYLIB" share one cache entry.
		String formatKey = extFormatLibrary.trim() + '/' +extFormatName.trim();
		RecordFormat recordFormat = externalFormats.get(formatKey);
		if (recordFormat != null) {
			return recordFormat;
		} 	
		else {
			QSYSObjectPathName objectPathName = new QSYSObjectPathName(extFormatLibrary, extFormatName, "FILE");		
			// Only the first record format of the file is retrieved and used.
			recordFormat = new AS400FileRecordDescription(system, objectPathName.getPath()).retrieveRecordFormat()[0];
			// Two threads that miss at once may each retrieve the format, and the later put is the
			// one kept.
			externalFormats.put(formatKey, recordFormat);
			return recordFormat;
		}
	}	
}
