/*
 * Column names and matching indexes for reading the setup table.
 */
package com.ixlatec.team.sport.db;

public class SetupColumns {
	  
	public static final String FEATURESVERSION = "featuresversion";
	
	public static final String[] QUERY_COLUMNS = {
		FEATURESVERSION
	};
	
	/**
	 * Must equal the position of FEATURESVERSION in QUERY_COLUMNS.
	 */
	public static final int FEATURESVERSION_INDEX = 0;
}
