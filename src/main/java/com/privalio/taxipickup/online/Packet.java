/*
 * Models one packet of a comma-separated text protocol and its wire framing. toString builds "$" +
 * command + "1" or "2" (delayed flag) + id + "," + timestamp + "," + data + two hex checksum
 * digits + "*"; calculateCRC hashes the same body without the "$" and "*". Outgoing data is built
 * with appendField/appendSubfield, which escape reserved characters through stuffData. Incoming
 * data arrives through setData, which splits it into fields and subfields that
 * getDataField/getDataSubfield unescape on read. The Parcelable methods carry every member between
 * components except the parsed field array, which setData rebuilds.
 */
package com.privalio.taxipickup.online;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Packet implements Parcelable {
	static final String COMMAND_ACK = "0A";
	static final String COMMAND_REGISTRATION = "0B";
	static final String COMMAND_REGISTRATION_RESPONSE = "0C";
	static final String COMMAND_PICKUP_REQUEST = "20";
	static final String COMMAND_JOBUPDATE = "21";
	static final String COMMAND_JOBUPDATE_RESPONSE = "22";
	static final String COMMAND_COMPANY_LIST = "50";
	static final String COMMAND_COMPANY_LIST_RESPONSE = "51";
	static final String COMMAND_CONNECTION_TIMEOUT = "30";
	static final String COMMAND_DEVICE_SHUTDOWN = "31";
	static final String COMMAND_SUBMIT_LOG = "08";
	static final String COMMAND_JOBSTATUS = "23";
	static final String COMMAND_CLOSEST_CABS = "52";
    static final String COMMAND_CLOSEST_CABS_RESPONSE = "53";
    
	/**
	 * Holds the escaped data text that is sent. _fields is the split view of it and is rebuilt
	 * only by setData, not by the append methods.
	 */
	private StringBuilder _dataBuilder = new StringBuilder();
	private String[][] _fields = new String[0][0];
	long ddbRowID;
	String command;
	int id;
	boolean delayed;
	/**
	 * The no-argument constructor leaves this null, so it must be set before toString or
	 * calculateCRC format it.
	 */
	Date time;

	static final char PACKET_SOF = '$';
	static final char PACKET_STUFFER = '^';
	static final char PACKET_FIELD_SEPARATOR = ',';
	static final char PACKET_SUBFIELD_SEPARATOR = ';';
	static final char PACKET_SUBSUBFIELD_SEPARATOR = '=';
	static final char PACKET_EOF = '*';
	static final int PACKET_TIMEOUT = 10000;
	static final int BUFFER_SIZE = 20000;

	// Error codes.
	static final String ERROR_CHECKSUM = "001";
	static final String ERROR_PARAMETER = "002";
	static final String ERROR_COMMAND = "003";
	static final String ERROR_UNSUPPORTED_DEVICE = "004";
	static final String ERROR_UNSUPPORTED_COMMAND = "005";
	static final String ERROR_NULLPOINTER = "007";
	static final String ERROR_UNKNOWN = "999";
	
	public Packet() {
		command = null;
    	delayed = false;
    	id = 0;
    	_dataBuilder = new StringBuilder();
	}
	
	/**
	 * Data is re-parsed through setData, so the copy gets its own builder and field array.
	 */
	public Packet(Packet p) {
		ddbRowID = p.ddbRowID;
		id = p.id;
		delayed = p.delayed;
		command = p.command;
		time = p.time;
		setData(p.getData());
	}
	
	public Packet(String command) {
		this.command = command;
    	delayed = false;
    	id = 0;
    	time = new Date();
    	_dataBuilder = new StringBuilder();
	}
	
	public Packet(String command, int id) {
		this.command = command;
    	delayed = false;
    	this.id = id;
    	time = new Date();
		_dataBuilder = new StringBuilder();
	}
	
	public Packet(String command, boolean delayed, int id, String data) {
		this.command = command;
    	this.delayed = delayed;
    	this.id = id;
    	time = new Date();
    	setData(data);
	}
	
    @Override
    public boolean equals(Object other) {
        // Two packets are equal when id and command match, whatever their data, time or delayed
        // flag.
        return (id == ((Packet) other).id) && (command.equals(((Packet)other).command));
    }
    
	public static final Parcelable.Creator<Packet> CREATOR =
        new Parcelable.Creator<Packet>() {
            public Packet createFromParcel(Parcel in) {
                return new Packet(in);
            }

            public Packet[] newArray(int size) {
                return new Packet[size];
            }
        };

	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	private Packet(Parcel in) {
        ddbRowID = in.readLong();
        id = in.readInt();
        command = in.readString();
        // delayed travels as the text "true" or "false", matching writeToParcel.
        delayed = Boolean.parseBoolean(in.readString());
        setData(in.readString());
        time = (Date) in.readSerializable();
    }

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(ddbRowID);
		dest.writeInt(id);
		dest.writeString(command);
		dest.writeString(Boolean.toString(delayed));
        dest.writeString(getData());
        dest.writeSerializable(time);
	}

	public int describeContents() {
		return 0;
	}
	
	/**
	 * Data is stored as given, still escaped. Splitting with limit -1 keeps empty trailing parts:
	 * "a,,b;" gives three fields, the last being ["b", ""].
	 */
	public void setData(String data) {
		_dataBuilder = new StringBuilder();
		_dataBuilder.append(data);
		String[] fields = _dataBuilder.toString().split("\\" + PACKET_FIELD_SEPARATOR, -1);
		_fields = new String[fields.length][];
		for (int i=0; i < fields.length; i++) {
			_fields[i] = fields[i].split("\\" + PACKET_SUBFIELD_SEPARATOR, -1);
		}
	}

	public static String[] extractFields(String s, char separator) {
		return s.split("\\" + separator, -1);
	}

	public String getData() {
		return _dataBuilder.toString();
	}

	/**
	 * A new SimpleDateFormat per call, since that class keeps mutable state.
	 */
	private String _timestamp(Date time) {
		final SimpleDateFormat formatter = new SimpleDateFormat(Functions.PACKET_DATE_FORMAT);
		return formatter.format(time);
	}

	/**
	 * The separator is added only when the builder is non-empty, so appending "" and then "x"
	 * yields "x", not ",x".
	 */
	public void appendField(String str) {
		if (_dataBuilder.length() > 0)
			_dataBuilder.append(PACKET_FIELD_SEPARATOR);
		_dataBuilder.append(stuffData(str));
	}

	public void appendField(int i) {
		appendField(String.valueOf(i));
	}

	public void appendField(short i) {
		appendField(String.valueOf(i));
	}
	
	public void appendField(float i) {
		appendField(String.valueOf(i));
	}
	
	public void appendField(double i) {
		appendField(String.valueOf(i));
	}

	/**
	 * Locale.US keeps the decimal point a '.', since a locale comma would be escaped as "^-". A
	 * null location still adds two fields so positions stay aligned.
	 */
	public void appendField(Location loc) {
		if (loc != null) {
			appendField(String.format(Locale.US, "%.5f", loc.getLatitude()));
			appendField(String.format(Locale.US, "%.5f", loc.getLongitude()));
		} else {
			appendField("0.00000");
			appendField("0.00000");
		}
	}
	
	public void appendField(Date date) {
		appendField(_timestamp(date));
	}
	
	public void appendSubfield(String str) {
		if (_dataBuilder.length() > 0)
			_dataBuilder.append(PACKET_SUBFIELD_SEPARATOR);
		_dataBuilder.append(stuffData(str));
	}

	public void appendSubfield(int i) {
		appendSubfield(String.valueOf(i));
	}
	
	public void appendSubfield(double i) {
		appendSubfield(String.valueOf(i));
	}
	
	public void appendSubfield(short i) {
		appendSubfield(String.valueOf(i));
	}

	public void appendSubfield(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(Functions.PACKET_DATE_FORMAT);
		appendSubfield(formatter.format(date));
	}
	
	public void appendSubfield(Location loc) {
		appendSubfield(String.format(Locale.US, "%.5f", loc.getLatitude()));
		appendSubfield(String.format(Locale.US, "%.5f", loc.getLongitude()));
	}

	/**
	 * '^' is replaced first so the '^' that later replacements insert is not escaped again. Each
	 * escape is the reserved character plus one ('$'→'%', ','→'-', ';'→'<', '='→'>', '*'→'+',
	 * '^'→'_'), which unstuffData relies on. CRLF pairs are dropped and null becomes "".
	 */
	private static String stuffData(String str) {
		if (str == null) return "";
		str = str.replace(Character.toString(PACKET_STUFFER), Character.toString(PACKET_STUFFER) + "_");
		str = str.replace(Character.toString(PACKET_SOF), Character.toString(PACKET_STUFFER) + "%");
		str = str.replace(Character.toString(PACKET_FIELD_SEPARATOR), Character.toString(PACKET_STUFFER) + "-");
		str = str.replace(Character.toString(PACKET_SUBFIELD_SEPARATOR), Character.toString(PACKET_STUFFER) + "<");
		str = str.replace(Character.toString(PACKET_SUBSUBFIELD_SEPARATOR), Character.toString(PACKET_STUFFER) + ">");
		str = str.replace(Character.toString(PACKET_EOF), Character.toString(PACKET_STUFFER) + "+");
		str = str.replace("\r\n", "");
		return str;
	}

	/**
	 * Reverses stuffData by taking the character after '^' minus one, so "^-" gives ",". A
	 * trailing lone '^' is dropped.
	 */
	public static String unstuffData(String str) {
		StringBuilder data = new StringBuilder();
		boolean unstuff = false;
		char[] chars = str.toCharArray();
		for (int i=0; i<chars.length; i++) {
			if (unstuff) {
				data.append((char)(chars[i]-1));
				unstuff = false;
			} else if (chars[i] == PACKET_STUFFER) {
				unstuff = true;
			} else {
				data.append(chars[i]);	
			}
		}
		return data.toString();
	}

	public int dataFieldCount() {
		return _fields.length; 
	}

	/**
	 * Out-of-range field numbers give 0 instead of throwing.
	 */
	public int dataSubfieldCount(int fieldNumber) {
		if (fieldNumber >= _fields.length)
			return 0;
		return _fields[fieldNumber].length;
	}

	/**
	 * Returns only the first subfield, unescaped, or "" when the field is missing.
	 */
	public String getDataField(int fieldNumber) {
		if (fieldNumber >= _fields.length)
			return "";
		else if (_fields[fieldNumber].length == 0)
			return "";
		return unstuffData(_fields[fieldNumber][0]);
	}

	public String getDataSubfield(int fieldNumber, int subfieldNumber) {
		if (fieldNumber >= _fields.length)
			return "";
		else if (subfieldNumber >= _fields[fieldNumber].length)
			return "";
		return unstuffData(_fields[fieldNumber][subfieldNumber]);
	}

	/**
	 * Folds every byte of the body with XOR, so the value stays within 0 to 255 and prints as two
	 * uppercase hex digits. Example: a body of "AB" gives 0x41^0x42 = 0x03, so the high digit is
	 * 0/16 = 0 → '0' and the low digit is 3 → '3', giving "03". A value of 0xA5 gives 'A' then
	 * '5'.
	 */
	public String calculateCRC() {
		final StringBuilder str = new StringBuilder();
		str.append(command);
		str.append((delayed) ? "2" : "1");
		str.append(id);
		str.append(PACKET_FIELD_SEPARATOR);
		str.append(_timestamp(time));
		str.append(PACKET_FIELD_SEPARATOR);
		str.append(_dataBuilder.toString());
		char crc = 0;
		char ch;
		// Uses the platform default charset, the same one getByteArray uses, so sent bytes and
		// checksum agree.
		byte[] buffer = str.toString().getBytes();
		for (int i = 0; i < buffer.length; i++) {
			crc = (char)((buffer[i] & 0xFF) ^ crc);
		}
		ch = (char)(crc / 0x10); // High nibble
		ch = (char)((ch > 9) ? ch + 'A' - 10 : ch + '0');
		final StringBuilder str1 = new StringBuilder();
	    str1.append(ch);
	    // crc minus its high part, i.e. crc modulo 16.
	    ch = (char)(crc - ((crc / 0x10) * 0x10)); // Low nibble
		ch = (char)((ch > 9) ? ch + 'A' - 10 : ch + '0');
		
		str1.append(ch);
		return str1.toString();
	}

	public byte[] getByteArray() {
		return toString().getBytes();
	}

	/**
	 * Example: command "0A", not delayed, id 5 gives "$0A15," + timestamp + "," + data + checksum
	 * + "*". No separator comes between the data and the checksum.
	 */
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append(PACKET_SOF);
		str.append(command);
		str.append((delayed) ? "2" : "1");
		str.append(id);
		str.append(PACKET_FIELD_SEPARATOR);
		str.append(_timestamp(time));
		str.append(PACKET_FIELD_SEPARATOR);
		str.append(getData());
		str.append(calculateCRC());
		str.append(PACKET_EOF);
		return str.toString();
	}
}
