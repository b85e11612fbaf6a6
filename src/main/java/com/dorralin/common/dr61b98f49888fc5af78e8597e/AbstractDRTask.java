/*
 * Base for tasks whose parameters come from a binary stream. Subclasses implement
 * readParameters(DRDataInputStream) and check the stored serial version with
 * validatedSerialVersionUID before reading the rest.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.Serializable;

public abstract class AbstractDRTask implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This bypass the serial version UID check during testing
	 */
	private static boolean isTest = false;
	
	protected AbstractDRTask(){
	}
	
	public void readParameters(String fullResourcePath) throws Exception {
		// Class.getResourceAsStream resolves the path against this object's runtime class, and
		// try-with-resources closes the stream once parsing returns or throws.
		try (InputStream is = this.getClass().getResourceAsStream(fullResourcePath)) {
			readParameters(new DRDataInputStream(is));
		}
	}
	
	public abstract void readParameters(DRDataInputStream dataStream) throws Exception;

	/**
	 * The flag is static, so this one switch affects every task in the JVM until isNotTest()
	 * clears it; while it is set, version mismatches are ignored.
	 */
	public static void isTest(){
		isTest = true;
	}

	public static void isNotTest(){
		isTest = false;
	}
	
	protected void validatedSerialVersionUID(long serialVersionUID, DataInputStream dis) throws Exception {
		long savedSerialVersionUID = dis.readLong();
		validatedSerialVersionUID(serialVersionUID, savedSerialVersionUID);
	}

	protected void mockValidatedSerialVersionUID(long serialVersionUID, DataInputStream dis) throws Exception {
		dis.readLong();
	}

	protected void validatedSerialVersionUID(long serialVersionUID, long savedSerialVersionUID)
			throws InvalidClassException {
		// The stream overload has already consumed the saved value, so skipping the comparison
		// still leaves the stream position in step.
		if(isTest) {
			return;
		}
		if (serialVersionUID != savedSerialVersionUID) {
			throw new InvalidClassException(getClass().getName(),
					"The serialized parameters (" + savedSerialVersionUID + ") and the class implementation ("
							+ serialVersionUID + ") does not match!");
		}
	}

}
