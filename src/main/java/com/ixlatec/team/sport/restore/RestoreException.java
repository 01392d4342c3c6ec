/*
 * Checked exception for restore failures; DataXmlImporter wraps parser and I/O errors in it, and
 * DataImportTask turns its message into the result.
 */
package com.ixlatec.team.sport.restore;

public class RestoreException extends Exception {

	private static final long serialVersionUID = -6729013705641287252L;


	public RestoreException() {
		super();
	}

	public RestoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RestoreException(String detailMessage) {
		super(detailMessage);
	}

	public RestoreException(Throwable throwable) {
		super(throwable);
	}

}
