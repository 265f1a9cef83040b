/*
 * Reads an ISO-DEP card through the inherited isoDep connection. readData selects the MF, queries
 * the state of both PINs, verifies whichever of pin1 and pin2 are set, then selects DF 1 and DF 2
 * by AID and reads their EFs with readRecord. readRecord fetches each EF in READ BINARY chunks and
 * parses it as tag-length-value entries into one shared map, converting values according to
 * tagTypes. Shared state links the calls: charCode changes when tag 0x11 is parsed and then drives
 * JIS decoding, offset counts verified PINs, and step counts advance calls. Card status words
 * become CardErrorException codes, and unexpected replies become NfcException.
 */
package nfc.reader;

import android.nfc.Tag;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class NfcCardReader extends IsoDepReader {
	/**
	 * CLA and INS pairs for SELECT, VERIFY and READ BINARY, used as the first argument to
	 * buildCommand.
	 */
	public static final byte[] selectHeader = { 0x00, (byte)0xA4 };
	public static final byte[] verifyHeader = { 0x00, 0x20 };
	public static final byte[] readBinaryHeader = { 0x00, (byte)0xB0 };
	/**
	 * SELECT P1/P2 for the MF, sent with empty data.
	 */
	public static final byte[] selectMfHeader = { 0x00, 0x00 };

	/**
	 * P1 04 selects a DF by the AID given as data, P1 02 selects an EF by a two-byte file ID, and
	 * P2 0C asks for no response data.
	 */
	public static final byte[] selectDfHeader = { 0x04, 0x0c };
	public static final byte[] selectEfHeader = { 0x02, 0x0c };

	/**
	 * AIDs that selectDf sends for DF 1 and DF 2; they differ only in byte 5.
	 */
	public static final byte[] df1Aid = { (byte)0xA0, 0x00, 0x00, 0x02, 0x31, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	public static final byte[] df2Aid = { (byte)0xA0, 0x00, 0x00, 0x02, 0x31, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// 2バイトのコードを置き換えるための変換テーブル
	public static final Map<String, byte[]> jisConversion = Collections.unmodifiableMap(
		new HashMap<String, byte[]>() {
			{
				// Keys must equal the bytesToHex text of a two-byte pair. decodeString replaces a
				// matching pair with the value, and only when the charset is 0x78.
				put("3033", new byte[] { 0x72, 0x4d});
				put("724D", new byte[] { 0x30, 0x33});
				put("3229", new byte[] { 0x72, 0x74});
				put("7274", new byte[] { 0x32, 0x29});
				put("3342", new byte[] { 0x69, 0x5a});
				put("695A", new byte[] { 0x33, 0x42});
				put("3349", new byte[] { 0x59, 0x78});
				put("5978", new byte[] { 0x33, 0x49});
				put("3376", new byte[] { 0x63, 0x5e});
				put("635E", new byte[] { 0x33, 0x76});
				put("3443", new byte[] { 0x5e, 0x75});
				put("5E75", new byte[] { 0x34, 0x43});
				put("3452", new byte[] { 0x6b, 0x5d});
				put("6B5D", new byte[] { 0x34, 0x52});
				put("375B", new byte[] { 0x70, 0x74});
				put("7074", new byte[] { 0x37, 0x5b});
				put("395C", new byte[] { 0x62, 0x68});
				put("6268", new byte[] { 0x39, 0x5c});
				put("3C49", new byte[] { 0x69, 0x22});
				put("6922", new byte[] { 0x3c, 0x49});
				put("3F59", new byte[] { 0x70, 0x57});
				put("7057", new byte[] { 0x3f, 0x59});
				put("4128", new byte[] { 0x6c, 0x4d});
				put("6C4D", new byte[] { 0x41, 0x28});
				put("445B", new byte[] { 0x54, 0x64});
				put("5464", new byte[] { 0x44, 0x5b});
				put("4557", new byte[] { 0x62, 0x6a});
				put("626A", new byte[] { 0x45, 0x57});
				put("456E", new byte[] { 0x5b, 0x6d});
				put("5B6D", new byte[] { 0x45, 0x6e});
				put("4573", new byte[] { 0x5e, 0x39});
				put("5E39", new byte[] { 0x45, 0x73});
				put("4676", new byte[] { 0x6d, 0x6e});
				put("6D6E", new byte[] { 0x46, 0x76});
				put("4768", new byte[] { 0x6a, 0x24});
				put("6A24", new byte[] { 0x47, 0x68});
				put("4930", new byte[] { 0x5b, 0x58});
				put("5B58", new byte[] { 0x49, 0x30});
				put("4B79", new byte[] { 0x50, 0x56});
				put("5056", new byte[] { 0x4b, 0x79});
				put("4C79", new byte[] { 0x69, 0x2e});
				put("692E", new byte[] { 0x4c, 0x79});
				put("4F36", new byte[] { 0x64, 0x46});
				put("6446", new byte[] { 0x4f, 0x36});
				put("3646", new byte[] { 0x74, 0x21});
				put("4B6A", new byte[] { 0x74, 0x22});
				put("4D5A", new byte[] { 0x74, 0x23});
				put("6076", new byte[] { 0x74, 0x24});
			}
		}
	);

	/**
	 * Number of bytes readRecord expects from each EF of DF 1, keyed by file number; fileSizes
	 * chooses this table or df2Sizes by DF number.
	 */
	public static final Map dfSizes = Collections.unmodifiableMap(
		new HashMap(){
			{
				put(1,0x370);
				put(2,0x52);
				put(3,0x108);
				put(4,0x280);
				put(5,0x297);
				put(6,0x100);
				put(7,0x242);
			}
		}
	);

	/**
	 * DF 2 lists only file 1; its 0x7D5 (2005) bytes fit the 0x800 (2048) buffer in readRecord.
	 */
	public static final Map df2Sizes = Collections.unmodifiableMap(
		new HashMap(){{ put(1,0x7d5); }}
	);

	public static final Map fileSizes = Collections.unmodifiableMap(
		new HashMap<Integer, Map>(){{
			put(1, dfSizes); put(2, df2Sizes);
		}}
	);

	/**
	 * Decides how readRecord stores each parsed value, and tags missing here are skipped. 0x5F40
	 * can match only when keys are read as two bytes (isJis2). CHANGES values carry their own
	 * charset byte.
	 */
	public static final Map tagTypes = Collections.unmodifiableMap(
		new HashMap<Integer, DataType>(){
			{
				put(0x11, DataType.HEX);
				put(0x12, DataType.JIS);
				put(0x13, DataType.JIS);
				put(0x16, DataType.ASCII);
				put(0x17, DataType.JIS);
				put(0x18, DataType.ASCII);
				put(0x1b, DataType.ASCII);
				put(0xb1, DataType.HEX);
				put(0xb2, DataType.ASCII);
				put(0xb6, DataType.HEX);
				put(0x5f40, DataType.JPG2K);
				put(0x21, DataType.ASCII);
				put(0x20, DataType.JIS);
				put(0x50, DataType.HEX);
				put(0x51, DataType.CHANGES);
				put(0x52, DataType.CHANGES);
				put(0x53, DataType.CHANGES);
				put(0x54, DataType.CHANGES);
				put(0x55, DataType.CHANGES);
				put(0x56, DataType.CHANGES);
				put(0x57, DataType.CHANGES);
				put(0x58, DataType.CHANGES);
				put(0x59, DataType.CHANGES);
				put(0x5a, DataType.CHANGES);
				put(0x5b, DataType.CHANGES);
				put(0x5c, DataType.CHANGES);
				put(0x5d, DataType.CHANGES);
				put(0x5e, DataType.CHANGES);
				put(0x5f, DataType.CHANGES);
				put(0x60, DataType.CHANGES);
				put(0x61, DataType.CHANGES);
				put(0x62, DataType.CHANGES);
				put(0x63, DataType.CHANGES);
				put(0x64, DataType.CHANGES);
				put(0x65, DataType.CHANGES);
				put(0x66, DataType.CHANGES);
				put(0x67, DataType.CHANGES);
				put(0x68, DataType.CHANGES);
				put(0x69, DataType.CHANGES);
				put(0x6a, DataType.CHANGES);
				put(0x6b, DataType.CHANGES);
				put(0x6c, DataType.CHANGES);
				put(0x6d, DataType.CHANGES);
				put(0x6e, DataType.CHANGES);
				put(0x6f, DataType.CHANGES);
				put(0x70, DataType.CHANGES);
				put(0x71, DataType.CHANGES);
				put(0x72, DataType.CHANGES);
				put(0x73, DataType.CHANGES);
				put(0x74, DataType.CHANGES);
				put(0x75, DataType.CHANGES);
				put(0x76, DataType.CHANGES);
				put(0x77, DataType.CHANGES);
			}
		}
	);

	/**
	 * offset is reset by readData and grows by 2 for each PIN verified; step counts advance calls.
	 */
	public int offset = 0;
	public int step = 0;
	/**
	 * Charset passed to decodeString for JIS tags. It is replaced when tag 0x11 is parsed, so it
	 * applies to JIS fields parsed after that tag, including those in later records.
	 */
	public int charCode = 0x83;

	/**
	 * An empty PIN skips its verification and every read that depends on it.
	 */
	public CharSequence pin1 = "";

	public CharSequence pin2 = "";

	public ReaderListener listener;
	
	public enum DataType {
		HEX, ASCII, JIS, JPG2K, CHANGES
	}
	
	/**
	 * Keeps only the low 8 bits of each char, e.g. '1' becomes 0x31; higher characters lose their
	 * upper bits.
	 */
	public static byte[] toBytes(CharSequence chars) {
		if(chars == null) {
			return null;
		}
		int len = chars.length();
		byte[] data = new byte[len];
		for(int i = 0; i < len ; i++) {
			data[i] = (byte)chars.charAt(i);
		}
		return data;
	}

	/**
	 * The PIN state of both PINs is queried before any verification, so a locked PIN throws
	 * E_LOCKED before a VERIFY with a PIN is sent.
	 */
	@Override
	public final Map readData() throws NfcException {
		Map data = new HashMap();

		// DFを選択。
		offset = 0;
		selectFile( selectMfHeader, new byte[0]);

		// PINの確認
		checkPinStatus(1);
		checkPinStatus(2);

		boolean canReadPin1 = false;
		boolean canReadPin2 = false;
		
		// PIN1の確認
		if(pin1.length() > 0)
		{
			verifyPinField(1);
			canReadPin1 = true;
			offset += 2;
		}

		// PIN2の確認

		if( pin2.length() > 0 ) {
			verifyPinField(2);
			canReadPin2 = true;
			offset += 2;
		}

		// DF 1 needs PIN 1, and its file 2 is read only if PIN 2 was also verified; DF 2 needs PIN
		// 2 alone.
		if(canReadPin1) {
			// DF1を選択。
			step = 0;
			advance();

			selectDf(1);

			// 01,04,07の順に読み込む。
			readRecord("", 1, 1, data, false);
			advance();
			readRecord("", 1, 4, data, false);
			readRecord("", 1, 7, data, false);
			advance();

			if( canReadPin2 ) {
				// PIN2が指定されている場合は 02 も読み込む。
				readRecord("", 1, 2, data, false);
				advance();
			}
		}

		// DF 2 is parsed with two-byte tags, hence isJis2 true.
		if( canReadPin2 )
		{

			// DF2を選択。
			selectDf(2);

			// 01 を読み込む。
			readRecord("", 2, 1, data, true);
			advance();
		}
		return data;
	}

	/**
	 * Selects the EF, then reads it until expectedLength bytes or a reply with no data. It then
	 * walks the bytes as tag-length-value entries and stores each known tag in data according to
	 * tagTypes.
	 */
	@SuppressWarnings("unchecked")
	public final void readRecord( 
		String prefix, int dfNo, int fileNo, Map data,
		boolean isJis2) throws NfcException
	{
		// The 0x800 buffer caps any EF; a reply that would overflow it is reported as malformed.
		byte[] tmpDataBuffer = new byte[0x800];
		Map dfSize = (Map) fileSizes.get(dfNo);

		// EFを選択。
		selectFile(
			selectEfHeader, new byte[]{ 0x00, (byte) fileNo });

		// Unboxing throws NullPointerException when fileNo has no size entry for this DF.
		int expectedLength = (int) dfSize.get( fileNo );
		int totalRead = 0;
		byte[] readCommand =
			buildCommand(
				readBinaryHeader, new byte[3], new byte[0]);
		// オフセットを指定する。
		byte[] returnData;
		// The loop treats bytes 2 to 4 of the built command as P1, P2 and Le; Le 0 asks for up to
		// 256 bytes per chunk.
		readCommand[4] = (byte) 0;
		do {
			// The running total becomes the read offset, e.g. after 0x1F4 (500) bytes, P1 = 01 and
			// P2 = F4.
			readCommand[2] = (byte) ((totalRead >> 8) & 0xff);
			readCommand[3] = (byte) (totalRead & 0xff);
			try
			{
				returnData = isoDep.transceive(readCommand);
			}
			catch( IOException ex )
			{
				// Tag loss is detected from the exception's text rather than its type and reported
				// as E_TAGLOST; other I/O errors are wrapped.
				if( ex.toString().indexOf("TagLostException") != -1 ) {
					throw new CardErrorException("E_TAGLOST");
				} else {
					throw new NfcException(ex);
				}
			}

			if (returnData.length < 2) {
				throw malformedRecord(dfNo, fileNo, totalRead);
			}
			// -112 is 0x90, the SW1 of 9000. SW1 0x62 or 0x64 maps to E_EXECUTE and any other SW1
			// to E_INSPECTION, each prefixed with the status word in hex; SW2 is not checked.
			if (returnData[returnData.length - 2] != -112) 
			{
				if (returnData[returnData.length - 2] == 98 ||
					returnData[returnData.length - 2] == 100)
				{
					throw new CardErrorException(
						bytesToHex(
							new byte[] 
							{ 
								returnData[returnData.length - 2], returnData[returnData.length - 1]
							}
						) + "E_EXECUTE");
				}
				throw new CardErrorException(
					bytesToHex(
						new byte[]{ returnData[returnData.length - 2], returnData[returnData.length - 1]}
					) + "E_INSPECTION");
			}
			// A bare status with no data ends the loop, so a shorter file stops before
			// expectedLength.
			if (returnData.length <= 2) {
				break;
			}
			if (returnData.length - 2 > tmpDataBuffer.length - totalRead) {
				throw malformedRecord(dfNo, fileNo, totalRead);
			}
			System.arraycopy(
				returnData, 0,
				tmpDataBuffer, totalRead, returnData.length - 2
			);
			totalRead += returnData.length - 2;
		} while (totalRead < expectedLength);
		
		// readData passes the same prefix on every call, so each record's raw bytes replace the
		// previous ones. Parsed tags accumulate under numeric keys, and a repeated tag overwrites
		// the earlier value.
		data.put(prefix, Arrays.copyOfRange(tmpDataBuffer, 0 ,totalRead));

		int startPos = 0;
		while (startPos < totalRead) {
			int charkey;
			if(isJis2){// isJis2 の場合はキーを2バイトとして取得
				if (startPos + 2 > totalRead) {
					throw malformedRecord(dfNo, fileNo, startPos);
				}
				// Big-endian two-byte key, e.g. 5F 40 gives 0x5F40.
				charkey = (tmpDataBuffer[startPos] << 8 | (tmpDataBuffer[startPos + 1] & 0xff)) & 0xffff;
				startPos += 2;
			} else {
				// 最初の1byteがtagtypeのキーとなる
				short key = tmpDataBuffer[startPos++];
				// The byte is read signed; masking turns e.g. 0x82 (-126) into 130, while 0xFF
				// stays -1 so it matches the filler check below.
				if (key < -1) {
					key &= 0xff;
				}
				charkey = key;
			}

			// Returning here keeps the raw copy already stored; nothing after the marker is
			// parsed.
			if (charkey == -1 || charkey == 0xffff) {// FF または FFFF 以降は埋め草
				return;
			}

			int length;
			if (startPos >= totalRead) {
				throw malformedRecord(dfNo, fileNo, startPos);
			}
			// For example, 82 01 2C gives 300 and 81 C8 gives 200. Any other byte of 0x80 or more
			// reads as a negative length and is rejected below.
			if (tmpDataBuffer[startPos] == -126) {// 0x82 の場合は続く2バイトが長さ
				if (startPos + 3 > totalRead) {
					throw malformedRecord(dfNo, fileNo, startPos);
				}
				length = 0xffff & (
					tmpDataBuffer[startPos + 1] << 8 |
					(tmpDataBuffer[startPos + 2] & 0xff));
				startPos += 3;
			} else if (tmpDataBuffer[startPos] == -127) {// 0x81 の場合は続く1バイトが長さ
				if (startPos + 2 > totalRead) {
					throw malformedRecord(dfNo, fileNo, startPos);
				}
				length = tmpDataBuffer[startPos + 1] & 0xff;
				startPos += 2;
			} else {
				length = tmpDataBuffer[startPos];
				startPos++;
			}

			// A value running past the bytes actually read is reported as malformed instead of
			// being truncated.
			if (length < 0 || length > totalRead - startPos) {
				throw malformedRecord(dfNo, fileNo, startPos);
			}

			// Zero-length values and unknown tags are not stored, but their length is still
			// skipped at the end of the loop.
			if (length > 0) {
				if (tagTypes.containsKey(charkey)) {
					switch ((DataType) tagTypes.get(charkey)) 
					{
						case HEX:
							data.put(charkey,
								Arrays.copyOfRange(
									tmpDataBuffer,
									startPos, startPos + length));
							break;
						case ASCII:
							String text;
							try
							{
								text = new String(
									Arrays.copyOfRange(
										tmpDataBuffer,
										startPos, startPos + length),
									"US-ASCII");
							}
							catch( UnsupportedEncodingException ex )
							{
								throw new NfcException(ex);
							}
							data.put(charkey, text);
							break;
						case JIS:
							data.put(charkey,
								decodeString(
									Arrays.copyOfRange(
										tmpDataBuffer,
										startPos, startPos + length),
									charCode));
							break;
						case JPG2K:
							data.put(charkey,
								Arrays.copyOfRange(
									tmpDataBuffer,
									startPos, startPos + length));
							break;
						case CHANGES:
							// 先頭1バイトが文字コード
							data.put(charkey,
								decodeString(
									Arrays.copyOfRange(
										tmpDataBuffer,
										startPos + 1, startPos + length),
									tmpDataBuffer[startPos]));
							break;
					}
					// The tag's bytes are read as hex text and parsed base 16, e.g. a value of 78
					// gives 0x78.
					if (charkey == 0x11) {
						charCode = Integer.parseInt(
							bytesToHex(
								(byte[]) data.get( 0x11)), 16);
					}
				}
			}
			startPos += length;
		}
	}

	/**
	 * The message carries DF, file and byte position, e.g. record[1:4]:pos[37].
	 */
	private static NfcException malformedRecord(int dfNo, int fileNo, int pos) {
		return new NfcException(
			String.format("record[%d:%d]:pos[%d]", dfNo, fileNo, pos));
	}

	public final void advance() {
		// Throws NullPointerException when no listener was given, even though the listener is not
		// called here.
		Objects.requireNonNull(listener);
		step++;
	}

	public NfcCardReader(Tag t, ReaderListener listener) throws NfcException {
		super(t);
		this.listener = listener;
	}
	
	/**
	 * Prefixes the ISO-2022-JP escape ESC $ B so the bytes decode as JIS X 0208 pairs. For charset
	 * 0x78, matching pairs are swapped in data itself, so callers pass fresh copies. Stepping by
	 * two means a replaced pair is never looked up again, and an odd last byte is kept.
	 */
	public final String decodeString(byte[] data, int charset) throws NfcException {
		byte[] result = new byte[data.length + 3];
		byte[] preamble = { 0x1b, 0x24, 0x42 };

		if (charset == 0x78) {
			for(int j = 0; j + 1 < data.length; j += 2) {
				String key = bytesToHex(new byte[] { data[j], data[j + 1]});
				if (jisConversion.containsKey(key)) {
					data[j] = jisConversion.get(key)[0]; 
					data[j + 1] = jisConversion.get(key)[1]; 
				}
			}
		}

		System.arraycopy( preamble, 0, result, 0, 3);
		System.arraycopy( data, 0, result, 3, data.length);
		try
		{
			return new String(result, "ISO-2022-JP");
		}
		catch( UnsupportedEncodingException ex )
		{
			throw new NfcException(ex);
		}
	}

	/**
	 * Only DF numbers 1 and 2 are accepted; each is selected by its AID.
	 */
	public final void selectDf(int no) throws NfcException {
		byte[] df;
		if (no == 1) {
			df = df1Aid;
		} else if (no == 2) {
			df = df2Aid;
		} else {
			throw new RuntimeException("DF番号は1,2のみ有効");
		}
		selectFile(selectDfHeader, df);
	}

	/**
	 * The first response byte is taken as SW1: 0x90 passes, 0x62 or 0x64 gives E_EXECUTE, and
	 * anything else gives E_INSPECTION, each with the whole response in hex.
	 */
	public final void selectFile(byte[] header, byte[] data) throws NfcException {

		byte[] command = buildCommand(selectHeader, header, data);

		byte[] returnData;
		try
		{
			returnData = isoDep.transceive(command);
		}
		catch( IOException ex )
		{
			if( ex.toString().indexOf("TagLostException") != -1 ) {
				throw new CardErrorException("E_TAGLOST");
			} else {
				throw new NfcException(ex);
			}
		}

		if (returnData[0] != -112)
		{
			if (returnData[0] == 98 || returnData[0] == 100)
			{
				throw new CardErrorException(
					bytesToHex(returnData) + "E_EXECUTE");
			}
			throw new CardErrorException(
				bytesToHex(returnData) + "E_INSPECTION");
		}
	}

	/**
	 * Sends the stored PIN as bytes from toBytes; verifyPin's reading of the reply decides between
	 * success and an exception.
	 */
	public final void verifyPinField(int no) throws NfcException {
		if ( no == 1 ) {
			verifyPin(no, toBytes(pin1));
		} else if ( no == 2 ) {
			verifyPin(no, toBytes(pin2));
		} else {
			throw new RuntimeException("PIN番号は1,2のみ有効");
		}
	}

	/**
	 * A VERIFY with no data asks the card for the PIN state without trying a PIN.
	 */
	public final void checkPinStatus(int no) throws NfcException {
		if ( no == 1 || no == 2 ) {
			verifyPin(no, new byte[0]);
		} else {
			throw new RuntimeException("PIN番号は1,2のみ有効");
		}
	}

	/**
	 * P2 is 0x80 | no, e.g. 0x81 for PIN 1.
	 */
	public final void verifyPin(int no, byte[] pin) throws NfcException {
		byte[] command =
			buildCommand(
				verifyHeader, new byte[] { 0x00, (byte) (0x80 | no) }, pin);

		byte[] returnData;
		try
		{
			returnData = isoDep.transceive(command);
		}
		catch( IOException ex )
		{
			if( ex.toString().indexOf("TagLostException") != -1 ) {
				throw new CardErrorException("E_TAGLOST");
			} else {
				throw new NfcException(ex);
			}
		}

		// SW1 0x63 means the try failed: SW2 C2 or C1 gives E_VERIFY2 or E_VERIFY1 by retries
		// left, C0 or 00 gives E_LOCKING, and C3 gives E_INSPECTION. SW1 0x64 or 0x65 gives
		// E_EXECUTE.
		if (pin.length > 0) { // PINの検証を実行
			if (returnData[0] == (byte) -112)
			{
				// 9000
				return;
			}
			if (returnData[0] != 99)
			{
				if (returnData[0] == 100 || returnData[0] == 101)
				{
					throw new CardErrorException(
						bytesToHex(returnData) + "E_EXECUTE");
				}
				throw new CardErrorException(
					bytesToHex(returnData) + "E_INSPECTION");
			}
			// 63Cn
			if (returnData[1] == (byte) -64 || returnData[1] == (byte)0)
			{
				// 63C0 PINロックの場合
				throw new CardErrorException("E_LOCKING");
			} 
			else if (returnData[1] == -62) 
			{
				throw new CardErrorException(
					"E_VERIFY2");
			} 
			else if (returnData[1] == -63)
			{
				throw new CardErrorException(
					"E_VERIFY1");
			} 
			else if (returnData[1] == -61) 
			{
				throw new CardErrorException(
					bytesToHex(returnData) + "E_INSPECTION");
			}
		} 
		else // PINの状態を検索。
		{
			// For a state query, the expected SW1 is 0x63. SW2 C1 to C3 return normally and C0
			// throws E_LOCKED.
			if (returnData[0] != 99) 
			{
				if (returnData[0] == 100 || returnData[0] == 101)
				{
					throw new CardErrorException(
						bytesToHex(returnData) + "E_EXECUTE");
				}
				throw new CardErrorException(
					bytesToHex(returnData) + "E_INSPECTION");
			}

			switch (returnData[1]) {
				case -62:
				case -63:
				case -61:
					return;
				case -64: // PINがロックされている可能性の場合
					throw new CardErrorException("E_LOCKED");
			}
		}
		// Reached by any SW2 not handled above, e.g. 63C4, and reports command and response in
		// hex.
		throw new NfcException(
			String.format(
				"command[%s]:ret[%s]",
				bytesToHex(command), bytesToHex(returnData)));
	}
}
