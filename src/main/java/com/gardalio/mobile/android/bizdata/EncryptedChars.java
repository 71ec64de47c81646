package com.gardalio.mobile.android.bizdata;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class EncryptedChars extends EncryptedField<char[]>{

	EncryptedChars(char[] value) {
		super(value);
	}

	/**
	 * The plain chars held now, also after encrypt (which keeps them), so callers can wipe them.
	 */
	public char[] getChars() {
		return value;
	}

	/**
	 * A copy of the plain chars, or null when there are none.
	 */
	public char[] toChars() {
		return value == null ? null : value.clone();
	}

	@Override
	protected byte[] serialize(){
		
		byte[] encrypted;
		
		if(value == null){
			encrypted = null;
		}
		else{
			// Uses two bytes per char, in ByteBuffer's default big-endian order, so a 16-digit
			// number becomes 32 bytes.
			encrypted = new byte[value.length * 2];
			ByteBuffer inBuffer = ByteBuffer.wrap(encrypted);
			CharBuffer asCharBuffer = inBuffer.asCharBuffer();
			for(int i = 0; i < value.length; i++){
				asCharBuffer.put(value[i]);
			}
		}

		return encrypted;
	}
	
	@Override
	protected char[] deserialize(byte[] encrypted, Class<char[]> clazz){
		
		char[] decrypted;
		if(encrypted == null){
			decrypted = null;
		}
		else{
			ByteBuffer outBuffer = ByteBuffer.wrap(encrypted);
			
			CharBuffer asCharBuffer = outBuffer.asCharBuffer();
			// The length is half the byte count, and an odd trailing byte is dropped. A null input
			// gives null.
			decrypted = new char[asCharBuffer.length()];
			asCharBuffer.get(decrypted);
		}
		
		return decrypted;
	}
}
