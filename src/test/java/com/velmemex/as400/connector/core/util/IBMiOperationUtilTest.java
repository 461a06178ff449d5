/*
 * Checks the value conversions in IBMiOperationUtil. getParameterValue turns a caller's input into
 * the object a JTOpen data type accepts, and getOutputParameterValue decodes a type from a byte
 * buffer at an offset. ProgramCallParameter keeps its count at one or more. The system argument is
 * null except in the date case.
 */
package com.velmemex.as400.connector.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Date;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400Timestamp;
import com.ibm.as400.access.AS400UnsignedBin2;
import com.ibm.as400.access.AS400UnsignedBin4;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.velmemex.as400.connector.core.enums.ProgramCallDataType;
import com.velmemex.as400.connector.core.enums.ProgramCallUsage;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramParameterException;
import com.velmemex.as400.connector.core.parms.ProgramCallParameter;

import java.math.BigDecimal;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class IBMiOperationUtilTest {

	@Test
	void inputValuesConvertToTheTypesJTOpenTakes() throws Exception {
		// A null input becomes the type's zero value and trailing blanks are dropped from text.
		// Both a decimal string and a double become BigDecimal with the declared scale kept, as
		// -12.34 and 7.5 show.
		assertEquals(0, IBMiOperationUtil.getParameterValue(null, new AS400Bin4(), "p", null));
		assertEquals("ab", IBMiOperationUtil.getParameterValue(null, new AS400Text(6), "p", "ab  "));
		assertEquals(new BigDecimal("-12.34"), IBMiOperationUtil.getParameterValue(null, new AS400PackedDecimal(5, 2), "p", "-12.34"));
		assertEquals(new BigDecimal("7.5"), IBMiOperationUtil.getParameterValue(null, new AS400ZonedDecimal(3, 1), "p", 7.5));
		// A timestamp string with an impossible month and day and stray text is reported as
		// AS400ProgramParameterException.
		assertThrows(AS400ProgramParameterException.class,
				() -> IBMiOperationUtil.getParameterValue(null, new AS400Timestamp(), "p", "2024-13-45 x"));
	}

	@Test
	void unsignedBinaryAndFloat4ValuesAreAccepted() throws Exception {
		// Each converted value must survive a toBytes and toObject round trip unchanged, including
		// the largest unsigned 2- and 4-byte values 65535 and 4294967295. A null input must still
		// give something toBytes accepts.
		AS400DataType[] types = {new AS400UnsignedBin2(), new AS400UnsignedBin4(), new AS400Float4()};
		String[] values = {"65535", "4294967295", "1.5"};
		for (int i = 0; i < types.length; i++) {
			Object value = IBMiOperationUtil.getParameterValue(null, types[i], "p", values[i]);
			assertEquals(values[i], types[i].toObject(types[i].toBytes(value)).toString());
			types[i].toBytes(IBMiOperationUtil.getParameterValue(null, types[i], "p", null));
		}
	}

	@Test
	void dateIsBuiltInTheSystemZoneWithoutChangingTheDefaultZone() throws Exception {
		TimeZone zone = TimeZone.getTimeZone("Pacific/Honolulu");
		// The AS400 subclass only supplies a time zone, so the date conversion can be checked
		// without a connection.
		AS400 system = new AS400() {
			@Override
			public TimeZone getTimeZone() {
				return zone;
			}
		};
		String[] zoneWhileConverting = new String[1];
		// The value records the JVM default zone at the moment it is converted to text. The test
		// then checks that this matches the default afterwards, so the conversion may use the
		// system's zone but leaves the default zone unchanged.
		Object value = new Object() {
			@Override
			public String toString() {
				zoneWhileConverting[0] = TimeZone.getDefault().getID();
				return "2024-02-29";
			}
		};
		AS400Date date = new AS400Date(zone);
		assertEquals("2024-02-29", date.toString(IBMiOperationUtil.getParameterValue(system, date, "p", value)));
		assertEquals(TimeZone.getDefault().getID(), zoneWhileConverting[0]);
	}

	@Test
	void outputValuesDecodeAndAllZerosGiveDefault() throws Exception {
		AS400PackedDecimal packed = new AS400PackedDecimal(5, 2);
		// The buffer holds seven zero bytes, and a packed (5,2) value takes 5/2+1 = 3 bytes.
		// Reading at offset 0 therefore sees all zeros and gives the type's default value, while
		// offset 3 holds the value written there.
		byte[] buffer = new byte[7];
		assertEquals(packed.getDefaultValue(), IBMiOperationUtil.getOutputParameterValue(packed, "p", buffer, 0));
		packed.toBytes(new BigDecimal("123.45"), buffer, 3);
		assertEquals(new BigDecimal("123.45"), IBMiOperationUtil.getOutputParameterValue(packed, "p", buffer, 3));
		// All-zero text decodes to an empty string, and A padded to four characters comes back
		// without its trailing blanks.
		AS400Text text = new AS400Text(4);
		assertEquals("", IBMiOperationUtil.getOutputParameterValue(text, "p", new byte[4], 0));
		assertEquals("A", IBMiOperationUtil.getOutputParameterValue(text, "p", text.toBytes("A"), 0));
	}

	@Test
	void countBelowOneBecomesOne() {
		// A count of 0 from the constructor and -3 from the setter both read back as 1, while 5 is
		// kept.
		ProgramCallParameter parameter = new ProgramCallParameter("p", ProgramCallDataType.INTEGER, 4, 0, ProgramCallUsage.IN, 0, null, null);
		assertEquals(1, parameter.getCount());
		parameter.setCount(-3);
		assertEquals(1, parameter.getCount());
		parameter.setCount(5);
		assertEquals(5, parameter.getCount());
	}
}
