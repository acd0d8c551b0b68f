/*
 * Tests for Packet's text frame and data fields under the app runner. packet() builds a
 * pickup-request packet with fixed id and time, so frames are predictable. assertCrc recomputes
 * the checksum over the frame body. Other tests check escaping of reserved characters, the
 * splitting into fields and subfields, locale-independent coordinates, and the Parcel round trip
 * shared with JobTest.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

import start.AppRunner;

/** Packet framing, stuffing, fields, CRC and parcelling. */
@RunWith(AppRunner.class)
public class PacketTest
{
	/**
	 * Uses a fixed command, id 42 and the epoch as time, so that only the delay flag and fields
	 * vary between frames.
	 */
	private static Packet packet(boolean delayed, String... fields)
	{
		Packet p = new Packet(Packet.COMMAND_PICKUP_REQUEST, 42);
		p.delayed = delayed;
		p.time = new Date(0);
		for (String field : fields)
			p.appendField(field);
		return p;
	}

	/**
	 * XORs every byte between the leading '$' and the final three characters (two hex digits and
	 * '*'), then expects that value as two uppercase hex digits. getBytes uses the default
	 * charset, so non-ASCII text is covered as multi-byte input.
	 */
	private static void assertCrc(Packet p)
	{
		String frame = p.toString();
		int crc = 0;
		for (byte b : frame.substring(1, frame.length() - 3).getBytes())
			crc ^= b & 0xFF;
		assertEquals(String.format("%02X", crc), frame.substring(frame.length() - 3, frame.length() - 1));
	}

	@Test
	public void framesCommandDelayIdTimeAndDataWithACrc()
	{
		Packet p = packet(true, "Sky Tower", "2");
		String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0));
		assertTrue(p.toString().startsWith("$20242," + stamp + ",Sky Tower,2"));
		assertTrue(p.toString().endsWith("*"));
		assertCrc(p);
		// A delayed packet gives the prefix above; without delay the character at index 3 becomes
		// '1'.
		assertEquals('1', packet(false).toString().charAt(3));
	}

	@Test
	public void crcStaysTwoHexDigitsForAnyText()
	{
		assertCrc(packet(false, "Māngere – 5"));
	}

	@Test
	public void stuffsReservedCharactersAndUnstuffsThemBack()
	{
		String text = "$1,2;3=4*5^6 Ōtāhuhu";
		Packet p = packet(false, text, "line\r\nbreak");
		// Each reserved character is written as '^' followed by a substitute, and CR and LF are
		// dropped. Reading the data back restores the reserved characters but not the line break.
		assertEquals("^%1^-2^<3^>4^+5^_6 Ōtāhuhu,linebreak", p.getData());
		Packet read = new Packet();
		read.setData(p.getData());
		assertEquals(text, read.getDataField(0));
		assertEquals("linebreak", read.getDataField(1));
	}

	@Test
	public void aPacketMadeWithItsDataOrPassedThroughAParcelKeepsIdTimeAndFields()
	{
		Packet made = new Packet(Packet.COMMAND_SUBMIT_LOG, true, 7, "a,b;c");
		assertEquals(7, made.id);
		// Data "a,b;c" has field 1 "b;c", whose subfield 1 is "c". getDataField(1) on the copy
		// gives "b".
		assertEquals("c", made.getDataSubfield(1, 1));
		Packet read = JobTest.roundTrip(made, Packet.CREATOR);
		assertEquals(made.toString(), read.toString());
		assertEquals("b", read.getDataField(1));
	}

	@Test
	public void coordinatesTakeADecimalPointInAnyLocale()
	{
		Locale saved = Locale.getDefault();
		// German formatting would use a decimal comma, which would collide with the field
		// separator. The output keeps a point and five decimals in both field and subfield form.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			Location at = new Location("");
			at.setLatitude(-36.8485);
			at.setLongitude(174.7622);
			Packet p = new Packet();
			p.appendField(at);
			p.appendSubfield(at);
			assertEquals("-36.84850,174.76220;-36.84850;174.76220", p.getData());
		}
		finally
		{
			Locale.setDefault(saved);
		}
	}

	@Test
	public void splitsFieldsAndSubfieldsKeepingEmptyOnes()
	{
		Packet p = new Packet();
		// "^<" unescapes to ';' only after the split, so "c^<d" stays one subfield, "c;d". The
		// trailing comma yields a fourth, empty field. Indexes out of range give "" or a count of
		// 0, not an exception.
		p.setData("a,,b;c^<d,");
		assertEquals(4, p.dataFieldCount());
		assertEquals("", p.getDataField(1));
		assertEquals(2, p.dataSubfieldCount(2));
		assertEquals("c;d", p.getDataSubfield(2, 1));
		assertEquals("", p.getDataField(3));
		assertEquals("", p.getDataField(9));
		assertEquals("", p.getDataSubfield(2, 5));
		assertEquals(0, p.dataSubfieldCount(9));
	}
}
