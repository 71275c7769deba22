/*
 * Extracts DICOM header text through ImageJ and rewrites identifying values directly in a file's
 * bytes. The constructor stores ImageJ's Info text. When ImageJ cannot open a file whose first
 * line contains DICM, it stores the marker "compressed" instead; exists and isCompressed read that
 * state. anonymize uses searchTag to learn the transfer syntax and each value listed in
 * PeltaNex.anonymize. It then overwrites the matching bytes in the caller's array with a
 * same-length replacement built per rule, using groupElementToBytes to get the tag's byte pattern.
 */
package org.peltanex;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class DicomHeaderOld {

	private String header = "";
	
	public DicomHeaderOld( String dirPath, String dcmFile ) {
	
		header="";
		
		IJ.redirectErrorMessages(true);
        Opener opener = new Opener();
		opener.setSilentMode(true);
		
		ImagePlus imp = opener.openImage(dirPath, dcmFile);
		
		// The header stays empty when ImageJ fails and the file shows no DICM marker.
		if( imp !=null )
			header = (String)imp.getProperty("Info");
		else if( isDicom( dirPath+PeltaNex.FILE_SEPARATOR+dcmFile )	
				&& isDicom( dirPath+PeltaNex.FILE_SEPARATOR+dcmFile ) )
			header="compressed";
			
		IJ.redirectErrorMessages(false);
	}
	
	/**
	 * Uses the same line layout as DicomHeader.searchOldTag, returning an empty string for an
	 * absent tag; a failed parse shows a dialog and returns a fixed marker text instead.
	 */
	public String searchTag( String GroupItem ) {
		
		String value = "";
		String attribute = "";
		
		if( header != null ) {
			
			int idx1 = header.indexOf(GroupItem);
			int idx3 = header.indexOf("\n", idx1);
				
			if ( idx1 >= 0 ) {
				try{
					
					attribute = header.substring( idx1, idx3 );
					attribute = attribute.trim();
					int idx2 = attribute.indexOf(":");
					value = attribute.substring( idx2 + 1 );
					attribute = attribute.substring( 9, idx2 );
					attribute = attribute.trim();
					value = value.trim();
		        
			        // The Instance Number may appear twice in the header; if the first one is 0, use the next one
					if ( GroupItem == "0020,0013" && value.equals("0") ) {
						
						String header2 = header.substring( idx3 );
						idx1 = header2.indexOf(GroupItem);
						idx3 = header2.indexOf("\n", idx1);
						
						if ( idx1 >= 0 ) {
							attribute = header2.substring( idx1, idx3 );
							attribute = attribute.trim();
							idx2 = attribute.indexOf(":");
							value = attribute.substring( idx2 + 1 );
							attribute = attribute.substring( 9, idx2 );
							attribute = attribute.trim();
							value = value.trim();
						}
					}
				} 
				catch (Throwable e) {
					 IJ.showMessage( "Message", "Anything Else....");
					 value = "Pb voir le source...";
				}
			} else {
			       
				attribute = "MISSING";
			       
			}
			
		} else
			IJ.showMessage( "Message", "this.header is null.");
		
		return value;
	
	}

	public String[] splitIt() {
		
		return header.split("\n");
		
	}
	
	public String toText() {
		
		return header;
	}
	
	/**
	 * The "compressed" marker also counts as existing.
	 */
	public boolean exists() {
		
		if (header==null)
			return false;
		else
			return !header.equals("");
	
	}
	
	public boolean isCompressed() {
		if (header==null)
			return false;
		else
			return header.equals("compressed");
	
	}
	
	/**
	 * Unfilled slots of the ten-element result stay null.
	 */
	public String[] tagStartsWith( String value ) {

		String tempTag = "";
		String[] listTag = new String[10];
		int index = 0;
		
		// Matches from index 6 on, the first with six characters before them, fill listTag in
		// turn, up to its ten slots.
		for ( int idx = header.indexOf(value, 6); idx >= 0 && index < listTag.length; idx = header.indexOf(value, idx+1)) {
		
			tempTag = header.substring( idx - 6, idx - 4);
			byte[] tempByte = tempTag.getBytes();
			new Hex();
			// Hex-encodes the bytes of the two characters found six to four places before the
			// match; for example, the characters "01" give "3031".
			tempTag = Hex.encodeHexString(tempByte);
		
			listTag[index++] = tempTag;
		}
		return listTag;
	}
	
	/**
	 * Changes data in place and returns the same array; only replacements of the same byte length
	 * are written.
	 */
	public byte[] anonymize(byte[] data) {
		/* 
		 * Recherche des informations d'identification dans chaque tag et remplacement
		 * dans les datas du DICOM par une valeur de meme longueur
		 */
		String[] anonymizeIt = new String[PeltaNex.anonymize.length];
		// Reads the transfer syntax UID: the explicit big endian UID selects big-endian tag bytes,
		// and anything else keeps little-endian order.
		String value = searchTag("0002,0010");
		String syntax = "LEI";
		if( value.startsWith("1.2.840.10008.1.2.2"))
			syntax="BEE";
		else if( value.startsWith("1.2.840.10008.1.2.1"))
			syntax="LEE";
		
		value = searchTag("0010,0010");
		String findName = "";
		String replaceName = "";
		// Splits the name into its caret-separated parts (a run of carets counts as one).
		Pattern modele = Pattern.compile("\\^+");
		String[] items = modele.split(value);
		    
	    if( items.length ==1 && items[0].length() > 2)
	    		findName=value;
	    else if( items.length >1 && items[0].length() >1) 
	    		findName=items[0];
	    	
	    for( int p=0; p < findName.length(); p++) {
	    		replaceName+="-";
	    }
		// Each entry pairs a "gggg,eeee" key with a rule string; a tag with an empty value is
		// skipped.
		for( String[] anonymizeThis : PeltaNex.anonymize) {
			value = searchTag(anonymizeThis[0]);
			
			String replaceValue="";

			if( !value.equals("") ) {
				if( anonymizeThis[0].equals("0010,0010")) {
					
					if( anonymizeThis[1].equals("")) {
						
						// The replacement is padded with dashes to the value's length, so an
						// 8-character name becomes "No name^" and a 5-character name becomes
						// "?----".
						if( value.length() > 7)
							replaceValue="No name^";
						else if( value.length() > 6)
							replaceValue="NoName^";
						else if( value.length() > 0)
							replaceValue="?";
						
					    for( int p=replaceValue.length(); p < value.length(); p++) {
				    			replaceValue+="-";
				    		}
		
					} else if( anonymizeThis[1].equals("#^#")) {
						
						// Builds the initials joined by carets and pads them with dashes, so
						// "AB^CD" becomes "A^C--". A single-part name under four characters is
						// kept unchanged.
						if( items.length == 1 && items[0].length() < 4) {
							
								replaceValue=value;
							
						} else {
							replaceValue="";
							for( int p=0; p < items.length; p++) {
									replaceValue+=items[p].substring(0, 1);
							
								if( p< items.length-1 )
									replaceValue+="^";
							}
							
							
			    				for( int p=replaceValue.length(); p < value.length(); p++) {
			    					replaceValue+="-";
			    				}	
						}
							
					}
						
				} else {
					String end=value;
					// Only the rule's length matters: that many leading characters are kept, later
					// digits become 0 and letters become dashes. With a two-character rule,
					// "XY1234Z" becomes "XY0000-".
					if(anonymizeThis[1].length() > 0) {
						replaceValue = value.substring(0, anonymizeThis[1].length());
						end = value.substring(anonymizeThis[1].length());
					}
					end=end.replaceAll("[0-9]", "0");
					end = end.replaceAll("[[a-zA-Z]]", "-");
					replaceValue +=end; 
				}
				
				// The tag bytes follow the byte order chosen above, for example 10 00 20 00 for
				// 0010,0020 in little endian.
				byte[] tag = groupElementToBytes(anonymizeThis[0], syntax);

				byte[] pattern = value.getBytes();
				byte[] replace = replaceValue.getBytes();
				
				if( pattern.length == replace.length ) {
					int j=0;
					
					int tagFound = 0,tagIndex=0;
					
					// Scans data for the tag bytes, then for the old value's bytes. Inside the
					// first six bytes after the tag, a mismatch leaves j unchanged, which lets the
					// bytes between tag and value pass; later, a mismatch drops back to tag
					// search.
					for( int i=0; i < data.length ; i++) {	
				
						if( tagFound ==0) {
							if( tag[j] == data[i] )
								j++;
							else
								j=0;
						
							if( j == tag.length ){
								tagFound = 1;
								tagIndex = i;
								j=0;
							}
						}
						
						if( tagFound == 1) {
							if( pattern[j] == data[i] ) {
								j++;
							} else	if (i > (tagIndex + 6)) {
								j=0;
								tagFound=0;
							}
							
							if( j == pattern.length )
							{
								// Overwrites the j matched bytes ending at i.
								for( int n=0; n < j; n++)
									data[i-j+1+n] = replace[n];
			
								// State 2 stops all further matching, so only the first occurrence
								// after the first matching tag is replaced.
								tagFound = 2;
								j=0;
							}
						}
					}
					
					
				} else
					IJ.log("Replacement error of "+value+" by "+replaceValue+" (not the same length)");
			}
			
		}
		return data;
	}


	/**
	 * "0010,0020" gives bytes 10 00 20 00 for LE and 00 10 00 20 otherwise; input that is not nine
	 * characters returns four zero bytes.
	 */
	public static byte[] groupElementToBytes(String s, String syntax) {
		byte[] data = new byte[4];
		String tag = "";
			
		if (s.length()==9) {
			if( syntax.startsWith("LE"))
				tag = s.substring(2, 4) + s.substring(0, 2) + s.substring(7) + s.substring(5, 7);
			else
				tag = s.substring(0, 4) + s.substring(5);

			data = hexStringToByteArray( tag );
		}
        
		return data;
	}
	
	/**
	 * Each pair of hex digits becomes one byte, so "0010" gives 00 10; an odd-length string throws
	 * on its last character.
	 */
	public static byte[] hexStringToByteArray(String st) {
		int len = st.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(st.charAt(i), 16) << 4) + Character.digit(st.charAt(i + 1), 16));

		}
	
		return data;
	}
	
 	static boolean isDicom(String path) {
    	return isDicom( new File(path));
    }
    	
    /**
     * True when the text before the first line break contains DICM, the marker PS 3.10 files carry
     * after their preamble. An empty or unreadable file prints a stack trace and returns false.
     */
    static boolean isDicom(File path){
        boolean isDicom = false;
        String text = "";

        try
        {
        	try( BufferedReader br = new BufferedReader(new FileReader(path), 135) ) {
    			// read first line
        		text = br.readLine();
        		System.out.println(text);
        		isDicom = text.contains("DICM");
    		}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.out.println("isDicom="+isDicom);
        return isDicom;
    }
}
