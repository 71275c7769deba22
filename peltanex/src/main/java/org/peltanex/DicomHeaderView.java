/*
 * Declares a class whose constructor takes a directory and file name and does nothing.
 */
package org.peltanex;

public class DicomHeaderView {

	public DicomHeaderView( String dirPath, String dcmFile) {
	}
}
