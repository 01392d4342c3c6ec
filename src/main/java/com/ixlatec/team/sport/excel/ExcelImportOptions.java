/*
 * Holds eight import flags: four that delete and four that force creation for events, members,
 * locations and uniforms. The flags round-trip through a compact string. toString writes the flags
 * as booleans in a fixed order through an ObjectOutputStream and Base64-encodes the bytes.
 * parseOptions decodes such a string and reads the flags back in the same order.
 */
package com.ixlatec.team.sport.excel;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class that groups import options.
 */
public class ExcelImportOptions implements Serializable {

	/**
	 * All flags default to false, which is also what parseOptions leaves for any flag it could not
	 * read.
	 */
	public boolean deleteEvents = false;
	public boolean deleteMembers = false;
	public boolean deleteLocations = false;
	public boolean deleteUniforms = false;
	public boolean forcedCreationEvents = false;
	public boolean forcedCreationMembers = false;
	public boolean forcedCreationLocations = false;
	public boolean forcedCreationUniforms = false;
	
	public ExcelImportOptions() {
		super();
	}
	
	/**
	 * Returns the Base64 text of the eight flags rather than a readable description, or null if
	 * writing fails with an IOException.
	 */
	@Override
	public String toString() {
		String ret = null;
		ObjectOutputStream oos;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeBoolean(deleteEvents);
			oos.writeBoolean(deleteMembers);
			oos.writeBoolean(deleteLocations);
			oos.writeBoolean(deleteUniforms);
			oos.writeBoolean(forcedCreationEvents);
			oos.writeBoolean(forcedCreationMembers);
			oos.writeBoolean(forcedCreationLocations);
			oos.writeBoolean(forcedCreationUniforms);
			oos.close();
			ret = Base64.encode(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * The read order must match the write order in toString, or the flags get swapped. On a decode
	 * or read error the error is printed and the options are returned with the flags read so far,
	 * and the rest stay false.
	 */
	public static ExcelImportOptions parseOptions(String optionsStr) {
		ExcelImportOptions options = new ExcelImportOptions();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(optionsStr));
			ObjectInputStream ois = new ObjectInputStream(bais);
			options.deleteEvents = ois.readBoolean();
			options.deleteMembers = ois.readBoolean();
			options.deleteLocations = ois.readBoolean();
			options.deleteUniforms = ois.readBoolean();
			options.forcedCreationEvents = ois.readBoolean();
			options.forcedCreationMembers = ois.readBoolean();
			options.forcedCreationLocations = ois.readBoolean();
			options.forcedCreationUniforms = ois.readBoolean();
			ois.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		return options;
	}
	
}
