/*
 * Singleton that supplies the external storage root path, read once when the class loads, and
 * 44-byte WAVE headers for 16-bit stereo 44.1 kHz PCM.
 */
package com.baidu.shoubaiplugin.utility;

import android.os.Environment;

public class UtilityHelper extends BaseCommonHelper {
	
	private static UtilityHelper instance = new UtilityHelper();
	
	private static String externalStorageString = Environment.getExternalStorageDirectory().getAbsolutePath();

	private UtilityHelper(){
		
	}

	// builds a 44-byte PCM WAVE header (little-endian fields)
	private byte[] Native_BuildWaveFileHeader(long rawdatasize, long riffdatasize, 
			long samplerate, int channel, long bitrate) {
		// Bytes that are not set stay zero by array default, which fills the upper halves of the
		// 16-bit and 32-bit fields.
		byte[] header = new byte[44];
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		for (int k = 0; k < 4; k++) {
			// Multi-byte fields are written least significant byte first, so 0x12345678 is stored
			// as 78 56 34 12.
			header[4 + k] = (byte) (riffdatasize >> (8 * k) & 0xffL);
		}
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16;
		// Format tag 1 marks uncompressed PCM.
		header[20] = 1;
		header[22] = (byte) channel;
		for (int k = 0; k < 4; k++) {
			header[24 + k] = (byte) (samplerate >> (8 * k) & 0xffL);
			header[28 + k] = (byte) (bitrate >> (8 * k) & 0xffL);
		}
		// Block align 4 and 16 bits per sample are hard-coded, which matches the two-channel
		// 16-bit call in BuildWaveFileHeader.
		header[32] = 4;
		header[34] = 16;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		for (int k = 0; k < 4; k++) {
			header[40 + k] = (byte) (rawdatasize >> (8 * k) & 0xffL);
		}
		return header;
	}
	
	public static UtilityHelper sharedPreferences(){
		
		return instance;
	}
	
	public byte[] BuildWaveFileHeader(int rawdatasize)
	{
		// The RIFF size is the data size plus the 36 header bytes that follow that field, so 1000
		// data bytes give 1036. The byte rate is 44100 × 2 × 2 = 176400.
		return Native_BuildWaveFileHeader(rawdatasize,
				rawdatasize+36,
                44100L, 2,
                44100L * 2 * 2);
	}

	public String getExternalStorageString(){
		return externalStorageString;
	}

}
