/*
 * Encodes an ISO 7816-4 command APDU into encoded at construction time, choosing short or extended
 * length fields from the data length and the expected response length. The three shorter
 * constructors delegate to the full one. It keeps a reference to the given data array and writes
 * the four header bytes, followed by whichever Lc, data and Le fields apply.
 */
package nfc.reader;

public final class CommandApdu {
	public int expectedLength;

	public CommandApdu(
		int classByte,
		int commandByte,
		int param1,
		int param2,
		int expectedLength)
	{
		this(classByte, commandByte, param1, param2, new byte[0], 0, expectedLength);
	}

	public CommandApdu(
		int classByte,
		int commandByte,
		int param1,
		int param2,
		byte[] data)
	{
		this(classByte, commandByte, param1, param2, data, data.length, 0);
	}

	public CommandApdu(
		int classByte,
		int commandByte,
		int param1,
		int param2,
		byte[] data,
		int expectedLength)
	{
		this(classByte, commandByte, param1, param2, data, data.length, expectedLength);
	}

	public CommandApdu(
		int classByte,
		int commandByte,
		int param1,
		int param2,
		byte[] data,
		int dataLen,
		int expectedLength)
	{
		this.data = data;
		this.expectedLength = expectedLength;
		byte[] encoded = null;
		if(dataLen == 0) {
			if(expectedLength == 0) {
				encoded = new byte[4];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;
			} else if(expectedLength <= 256) {
				encoded = new byte[5];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;
				// Short Le covers 1 to 256 in one byte, with 256 written as 0, so expectedLength
				// 256 yields header plus 00.
				encoded[4] = (byte)(expectedLength != 256 ? expectedLength : 0);
			} else {
				byte ne1;
				byte ne2;
				if(expectedLength == 65536) {
					ne1 = (byte)0;
					ne2 = (byte)0;
				} else {
					ne1 = (byte)(expectedLength >> 8);
					ne2  = (byte)expectedLength;
				}
				// Extended Le with no data takes seven bytes. Byte 4 is never assigned and stays
				// 0, which marks the extended form, and 65536 becomes 00 00.
				encoded = new byte[7];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;

				encoded[5] = ne1;
				encoded[6] = ne2;
			}
		} else if(expectedLength == 0) {
			// Only the first dataLen bytes of data are copied; a dataLen above data.length makes
			// arraycopy throw.
			if(dataLen <= 255) {
				encoded = new byte[5 + dataLen];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;

				encoded[4] = (byte)dataLen;
				System.arraycopy(data, 0, encoded, 5, dataLen);
			} else {
				// Over 255 data bytes needs extended Lc: a zero byte, then the length big-endian,
				// so 300 bytes gives 00 01 2C.
				encoded = new byte[7 + dataLen];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;

				encoded[4] = (byte)0;
				encoded[5] = (byte)(dataLen >> 8);
				encoded[6] = (byte)dataLen;
				System.arraycopy(data, 0, encoded, 7, dataLen);
			}
		} else {
			// Short form is used only when both fields fit; if either overflows, both switch to
			// extended, since one APDU does not mix the two forms.
			if(dataLen <= 255 && expectedLength <= 256) {
				encoded = new byte[6 + dataLen];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;

				encoded[4] = (byte)dataLen;
				System.arraycopy(data, 0, encoded, 5, dataLen);
				encoded[encoded.length - 1] =
					(byte)(expectedLength != 256 ? expectedLength : 0);
			} else {
				encoded = new byte[9 + dataLen];
				encoded[0] = (byte)classByte;
				encoded[1] = (byte)commandByte;
				encoded[2] = (byte)param1;
				encoded[3] = (byte)param2;

				encoded[4] = (byte)0;
				encoded[5] = (byte)(dataLen >> 8);
				encoded[6] = (byte)dataLen;
				System.arraycopy(data, 0, encoded, 7, dataLen);

				// Extended Le is written big-endian, e.g. 1000 as 03 E8; 65536 leaves both
				// trailing bytes at their default 0.
				if(expectedLength != 65536) {
					encoded[encoded.length - 2] = (byte)(expectedLength >> 8);
					encoded[encoded.length - 1] = (byte)expectedLength;
				}
			}
		}
		this.encoded = encoded;
	}

	public byte[] data;
	public byte[] encoded;
}
