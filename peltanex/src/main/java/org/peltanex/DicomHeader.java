/*
 * Reads a medical image file's header and answers tag lookups from it. The constructor first tries
 * a DICOM PS 3.10 parse into a PixelMed AttributeList. If no SOP class turns up, it falls back to
 * ImageJ's Opener and keeps the image's Info text instead. searchTag prefers the AttributeList,
 * then the ImageJ text, and otherwise returns an empty string. getError and getMessage report how
 * the constructor ended, while getDeidentifiedString, getArray and toText expose the parsed
 * header.
 */
package org.peltanex;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public class DicomHeader {

	/**
	 * Holds the parsed attributes only when the file has a storage SOP class and a transfer
	 * syntax; every failure path sets it back to null.
	 */
	private AttributeList list;
	/**
	 * Stays 0 on success or a null file name; set to 1 when reading throws, 2 when no SOP class is
	 * found, and 3 when the object is not storage or lacks a transfer syntax.
	 */
	private int error =0;
	private boolean isCompressed=false;
	private String mess="";
	/**
	 * Copied from PeltaNex at construction; values above 1 print progress to standard output.
	 */
	private int traceMode=0;
	/**
	 * ImageJ's Info text, set only on the error 2 path; null otherwise.
	 */
	private String headerIJ;
	
	/**
	 * A null file name skips all reading, leaving both sources null so that every lookup returns
	 * an empty string.
	 */
	public DicomHeader(String mediaFileName) {

		traceMode = PeltaNex.traceMode;
		if( traceMode > 1)
			System.out.println( "Reading header (PeltaNex.forceUncompress="+PeltaNex.forceUncompress+")");
		
		list =null;
		headerIJ=null;
		mess="";
		if (mediaFileName !=null)
		{
			String sopClassUID=null;
			String transferSyntaxUID = null;
			
			try {
					// Check whether the file has a DICOM meta-header
					DicomInputStream di = new DicomInputStream(new BufferedInputStream(new FileInputStream(mediaFileName)));
					if (di.haveMetaHeader()) {
						// It has a meta-header, so read it and use it
						list = new AttributeList();

if( traceMode > 1 )
System.out.println("Metaheader exists, reading it...");
						
						list.read(di);
if( traceMode > 1 && list==null )
System.out.println("Header list is null, then reading only metaInfos...");
						boolean badOnly = ( (list == null) & (PeltaNex.forceUncompress==1) );
						
						if( badOnly ){
if( traceMode > 1 )
System.out.println("Read only metaheader");
							list.readOnlyMetaInformationHeader(mediaFileName);
							
if( traceMode > 1 )
	if( list==null )
System.out.println("Header metaInfos list is also null");
else
System.out.println("Header metaInfos list:"+list.toString());
						}

						if( list==null ) {
if( traceMode > 1 )
System.out.println("Header list is null");
						} else {
							// A file without a meta-header never reaches this, so its SOP class
							// stays null and it takes the ImageJ fallback below.
							sopClassUID = Attribute.getSingleStringValueOrNull(list,TagFromName.MediaStorageSOPClassUID);
							transferSyntaxUID = Attribute.getSingleStringValueOrNull(list,TagFromName.TransferSyntaxUID);
							
if( traceMode > 1 )
System.out.println("Header list is ok. "+"SOP Class="+sopClassUID+", Transfer Syntax="+transferSyntaxUID);
						}
					} else
if( traceMode > 1 )
System.out.println("No metaheader");
					di.close();
					
				if( sopClassUID==null )
				{
if( traceMode > 1 )
					System.out.println("Not a DICOM PS 3.10 file");
					// Pas tres clair de recuperer les header par la probabilite que ce soit un DicomFile ou pas...
					list = null;
					// headerIJ starts as an empty string rather than null, so a file that ImageJ
					// also cannot open still routes searchTag to searchOldTag, which then yields
					// empty or zero values.
					error = 2;
					mess="Not a DICOM PS 3.10 file: "+mediaFileName;
					headerIJ ="";
						// Redirects ImageJ errors away from dialogs while opening silently; the
						// setting is turned back off once the attempt ends.
						IJ.redirectErrorMessages(true);
						Opener opener = new Opener();
						opener.setSilentMode(true);
						
						File dcmFile = new File(mediaFileName);
						
						ImagePlus imp = opener.openImage(dcmFile.getParent(), dcmFile.getName());
						if (imp !=null)
							headerIJ = (String)imp.getProperty("Info");
						else if( traceMode > 1 )
							System.out.println( "Also not readable by imageJ");
						IJ.redirectErrorMessages(false);
		
				} else if ( sopClassUID==null
						|| ( ! SOPClass.isImageStorage(sopClassUID) && ( ! SOPClass.isNonImageStorage(sopClassUID) || SOPClass.isDirectory(sopClassUID) ) )
						|| (transferSyntaxUID == null)){
if( traceMode > 1 )					
					System.out.println("Is a DICOM file but bad meta-header, not a storage object, or is compressed: "+mediaFileName+" SOP Class="+sopClassUID+", Transfer Syntax="+transferSyntaxUID);
					// Dropping the list here makes later lookups return an empty string, as the
					// headerIJ field is still null on this path.
					error = 3;
					list = null;
					mess ="Is a DICOM file but bad meta-header, not a storage object, or is compressed: "+mediaFileName+" SOP Class="+sopClassUID+", Transfer Syntax="+transferSyntaxUID;
				} else {
						// Only the uncompressed transfer syntaxes are considered not compressed
						if(transferSyntaxUID.equals(TransferSyntax.ImplicitVRLittleEndian)
								|| transferSyntaxUID.equals(TransferSyntax.ExplicitVRLittleEndian)
								|| transferSyntaxUID.equals(TransferSyntax.ExplicitVRBigEndian))
							isCompressed = false;
						else
							isCompressed = true;
							
if( traceMode > 1 )
System.out.println("isCompressed="+isCompressed);
						
					}
			} catch( Exception e ) {
				// Any exception in the block above, such as a missing file, ends here with code 1.
				error = 1;
				list= null;
				mess ="Not found or not readeable: "+mediaFileName;
			}
		
		}
	}
	
	public String searchTag(String groupItem)
	{
		// The cast holds because both search paths return a String when the type is "string".
		return  (String) searchTag(groupItem, "string");
	}

	public Object searchTag(String groupItem, String type)
	{
		if( list != null)
			return searchNewTag(groupItem, type);
		else if( headerIJ != null)
			return searchOldTag(groupItem, type);
		else {
			return "";
		}
	}
	
	/**
	 * Returns an empty string when the tag is absent, cannot be parsed, or the type is not one of
	 * "", string, num, double, float or int; numeric types default to zero when the value is not a
	 * number.
	 */
	public Object searchNewTag(String groupItem, String type)
	{
		Object result = "";
		if( list != null )
		{
			// Turns the ImageJ-style key into PixelMed's form, for example "0010,0010" becomes
			// "(0x0010,0x0010)"; the key must have at least five characters.
			groupItem = "(0x"+groupItem.substring(0, 5)+"0x"+groupItem.substring(5)+")";
			AttributeTag att=null;
			try {
				att = new AttributeTag(groupItem);
			} catch (DicomException e) {
				e.printStackTrace();
			}
			if( att != null && list.get(att) != null ) 
			{
				if( type.equalsIgnoreCase("") | type.equalsIgnoreCase("string") )
					result = list.get(att).getDelimitedStringValuesOrEmptyString();
				else if( type.equalsIgnoreCase("num") 
						| type.equalsIgnoreCase("double") )
					result = list.get(att).getSingleDoubleValueOrDefault(0D);
				else if( type.equalsIgnoreCase("float") )
					result = list.get(att).getSingleFloatValueOrDefault(0F);
				else if( type.equalsIgnoreCase("int") )
					result = list.get(att).getSingleIntegerValueOrDefault(0);
			}
		}
		return result;
	}
	
	/**
	 * Expects ImageJ Info lines that begin with the nine-character key, then a name, a colon and
	 * the value. For example, "0028,0010  Rows: 512" gives attribute "Rows" and value "512".
	 */
	public Object searchOldTag(String groupItem, String type)
	{
		String value = "";
		String attribute = "";
		Object result = "";
		
		if( headerIJ != null) {
			
			// indexOf finds the first occurrence anywhere in the text, so the key can also be
			// matched inside another line's value.
			int idx1 = headerIJ.indexOf(groupItem);
			int idx3 = headerIJ.indexOf("\n", idx1);
				
			if ( idx1 >= 0 ) {
				try{
					
					// When no line break follows the match, idx3 is -1 and substring throws; the
					// exception is caught and value stays empty.
					attribute = headerIJ.substring( idx1, idx3 );
					attribute = attribute.trim();
					int idx2 = attribute.indexOf(":");
					value = attribute.substring( idx2 + 1 );
					attribute = attribute.substring( 9, idx2 );
					attribute = attribute.trim();
					value = value.trim();
		
			        // The Instance Number may appear twice in headerIJ; if the first one is 0, use the next one
					if ( groupItem == "0020,0013" && value.equals("0") ) {
						
						String header2 = headerIJ.substring( idx3 );
						idx1 = header2.indexOf(groupItem);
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
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			} else {
				attribute = "MISSING";
			}
		} else {
			System.out.println("headerIJ is null.");
		}
		// Only "string", "int" and "double" are converted; any other type returns an empty string,
		// and a failed parse gives 0 or 0.0.
		try {
			if( type.equalsIgnoreCase("string") )
				result = value;
			if( type.equalsIgnoreCase("int") )
				result = Integer.parseInt(value);
			if( type.equalsIgnoreCase("double") )
				result = Double.parseDouble(value);
		} catch (Exception e) {
			if( type.equalsIgnoreCase("string") )
				result = "";
			if( type.equalsIgnoreCase("int") )
				result = 0;
			if( type.equalsIgnoreCase("double") )
				result = 0D;
		}
		return result;		
	}

	public AttributeList getList() {
		return list;
	}
	
	public String getHeaderIJ() {
		return headerIJ;
	}


	public String getDeidentifiedString()
	{
		if( list != null )
		{
			// temp is the same object as list, so the overwritten patient attributes stay in list
			// after this call.
			AttributeList temp = list;
			String patientName = "";
			
			try {
				patientName = Attribute.getDelimitedStringValuesOrEmptyString( temp, TagFromName.PatientName );
				temp.putNewAttribute(TagFromName.PatientName).addValue("unknown");
				temp.putNewAttribute(TagFromName.PatientBirthDate).addValue("20000000");
				temp.putNewAttribute(new com.pixelmed.dicom.AttributeTag(0x0010,0x1005)).addValue("unknown");
				temp.putNewAttribute(TagFromName.PatientID).addValue("0000000");
				temp.putNewAttribute(TagFromName.PatientAddress).addValue("unknown");
					
			} catch (DicomException e) {
				e.printStackTrace();
			}	
		
			// The name is replaced in the text only when it is longer than five characters;
			// shorter names are left as they appear.
			if( patientName.length() > 5)
				return temp.toString().replace (patientName, "unknown");
			else
				return temp.toString();
		} else if( headerIJ != null)
		{
			String temp = headerIJ;
		
			// Each searchTag call searches the text again, and replace swaps every occurrence of
			// that value anywhere in the text, not just in its own line.
			if( searchTag("0010,0010").length() > 4)
				temp = temp.replace( searchTag("0010,0010"), "unknown^");
			if( searchTag("0010,0020").length() > 0)
				temp = temp.replace( searchTag("0010,0020"), "20100101");
			if( searchTag("0010,1005").length() > 4)
				temp = temp.replace( searchTag("0010,1005"), "unknown^");
			return temp;
		} else
			return "No header";
	}
	
	public String getMessage()
	{
		return mess;
	}
	
	public int getError()
	{
		return error;
	}

	/**
	 * Requires list to be non-null, which holds only for a file parsed without error.
	 */
	public String toText() {
		return list.toString();
	}
	
	/**
	 * Returns one row per attribute in the list's iteration order: tag, dictionary name and
	 * values. The fourth column is left null, and list must be non-null.
	 */
	public Object[][] getArray() {


		Object tagArray[][] = new Object[list.size()][4];
		
		int i=0;
		
		DicomDictionary dd =new DicomDictionary();
		
	    for (Map.Entry<AttributeTag,Attribute> entry : list.entrySet())
	    {
	    	tagArray[i][0] = entry.getKey().toString();
			tagArray[i][1] = dd.getFullNameFromTag(entry.getKey());
			tagArray[i][2] = entry.getValue().getDelimitedStringValuesOrEmptyString();

			i++;
	    }  

		return tagArray;
	}
	
	/**
	 * True only when the transfer syntax is not one of the three uncompressed ones, or after
	 * setCompressed(true).
	 */
	public boolean isCompressed() {
		return isCompressed;
	}
	
	public void setCompressed( boolean comp ) {
		isCompressed = comp;
	}
}
