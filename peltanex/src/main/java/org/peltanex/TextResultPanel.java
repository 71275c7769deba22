package org.peltanex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Panel that shows the generated report as HTML or RTF and can copy it to the clipboard as RTF or
 * write it to disk. The report text is built from static state held by ViewerControl,
 * ResultControl and PeltaNex.
 */
public class TextResultPanel extends JPanel {
	/**
	 * Copied from PeltaNex when the panel is created and used only to join the template path.
	 */
	private String FILE_SEPARATOR = PeltaNex.FILE_SEPARATOR;
	private String language = "EN";
	/**
	 * Either "html" or "rtf"; it selects the editor kit in the constructor and the markup produced
	 * by buildEditorContent.
	 */
	private String type = "html";
	/**
	 * Extra CSS rules added after the built-in ones, so a rule here for the same selector comes
	 * later in the sheet.
	 */
	private String style[];
	private String content="";
	/**
	 * Phrase table shared by all panels: column 0 holds the lookup key and column
	 * reportLanguageNumber+1 holds the text for that language; rows 0 and 1 are never searched.
	 */
	public static String[][] reportTranslation;
	public JEditorPane jEditorPane = new JEditorPane(); // texte
	private JScrollPane scrollPane ;
	/**
	 * Replaced with an equal flavor on each copyToClipboard call; RtfTransferable matches requests
	 * against it by MIME type only.
	 */
	public static DataFlavor currentFlavor=new DataFlavor("text/rtf","Rich Formatted Text");
	/**
	 * A primitive copy taken once when the class is initialized, so later changes to
	 * PeltaNex.traceMode do not change the logging here.
	 */
	static int traceMode=PeltaNex.traceMode;

	/**
	 * text is placed in the pane as is and is not rebuilt until buildEditorContent is called; in
	 * html mode style must be non-null, because its length is read.
	 */
	public TextResultPanel(String type,String text,String style[])
	{
		this.type=type;
		this.content=text;
		this.style=style;
		this.setLayout(new BorderLayout());
		this.jEditorPane=new JEditorPane();
		this.jEditorPane.setLayout(new BorderLayout()); 
		this.jEditorPane.setEditable(false);
		// Sizes follow the main window: with a width of 1600 the editor prefers 1300 pixels and
		// the scroll pane 1200, so the pane is wider than its viewport and can scroll sideways.
		Dimension maxDim = new Dimension(PeltaNex.getWidth()-300,PeltaNex.getInnerHeight()-100);
		Dimension minDim = new Dimension(300,200);	
		this.jEditorPane.setMinimumSize(minDim);
		this.jEditorPane.setPreferredSize(maxDim);
		this.jEditorPane.setMaximumSize(maxDim);
		this.jEditorPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		this.scrollPane = new JScrollPane(jEditorPane);
		maxDim = new Dimension(PeltaNex.getWidth()-400,PeltaNex.getInnerHeight()-150);
		this.scrollPane.setMinimumSize(minDim);
		this.scrollPane.setPreferredSize(maxDim);
		this.scrollPane.setMaximumSize(maxDim);

		HTMLEditorKit htmlKit = new HTMLEditorKit();
		RTFEditorKit rtfKit = new RTFEditorKit();
		// Default document for any type other than "html" or "rtf"; such a panel keeps the pane's
		// default editor kit.
		Document doc = htmlKit.createDefaultDocument();
		if (type.equals("html")) {
			StyleSheet styleSheet = htmlKit.getStyleSheet();
			styleSheet.addRule("body {color:black; font-size:12px; font-family:arial; margin: 20px; }");
			styleSheet.addRule("h1 {color: navyblue; font-size:20px; font-weight: bold;}");
			styleSheet.addRule("h2 {color: black; font-size:14px; font-weight: plain;}");
			styleSheet.addRule("h3 {color: black; font-size:12px; font-weight: bold;}");
			styleSheet.addRule("h4 {color: black; font-size:12px; font-style:italic}");
			styleSheet.addRule("table { width: 80%; }");
			styleSheet.addRule("tr { height: 20px; }");
			styleSheet.addRule("th { background-color: #424242; color: white; font-size:10px;font-style:italic}");
			styleSheet.addRule("th, td { padding: 5px; text-align: left; border-bottom: 1px solid #ddd; }");
			styleSheet.addRule("tr:nth-child(even) {background-color: #f2f2f2}");
			styleSheet.addRule(".selected {color: #04B404; font-size:14px; font-weight: bold; text-align:center;}"); 
			styleSheet.addRule("pre {font : 10px monaco; color : black; background-color : #fafafa; }");
			// additional rules supplied by the caller
			for (int i=0; i<style.length; i++)
				styleSheet.addRule(style[i]); 
			// The kit is installed before the document is created and the text is set, so the
			// style sheet rules apply when the HTML is parsed.
			jEditorPane.setEditorKit(htmlKit);
			
			doc = htmlKit.createDefaultDocument();
		}
		else if (type.equals("rtf")) {			
			jEditorPane.setEditorKit(rtfKit);
			doc = rtfKit.createDefaultDocument();
		}
		String template="";
		// Resolves to a file named template.html or template.rtf in the default folder; a missing
		// file leaves template empty and a read error is only printed.
		String templatePath=PeltaNex.DEFAULT_PATH+FILE_SEPARATOR+"template."+type;
		if (traceMode>1) System.out.println("templatePath="+templatePath);
		if (new File(templatePath).exists()) {
			try {
				byte[] encoded = Files.readAllBytes(Paths.get(templatePath));
				template=new String(encoded);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		// The document must match the kit installed above, otherwise setText would parse content
		// with the wrong format.
		jEditorPane.setDocument(doc);
		jEditorPane.setText(content);
		super.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * scope is passed to getMainContent to decide which parts go on the clipboard: below 1 adds
	 * the RTF header sections, below 3 adds the conclusion, and 0 adds the signature.
	 */
	public void copyToClipboard(int scope)
	{
		if (traceMode>1) System.out.println("copy to clipboard");
		Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
		currentFlavor=new DataFlavor("text/rtf","Rich Formatted Text");
		// Phrases are already escaped by getLocution, so this second pass changes only text taken
		// straight from patient or user fields; the bytes use the platform default charset, which
		// holds only ASCII after the conversion.
		Transferable t=new RtfTransferable(new ByteArrayInputStream(convertToRTFUnicode(this.getMainContent("rtf",scope)).getBytes()), currentFlavor);
		// A null owner means no callback is made when another application takes over the
		// clipboard.
		cb.setContents(t, null);
		if (traceMode>1) System.out.println("PeltaNex.exportReport="+PeltaNex.exportReport+", PeltaNex.saveReportFile="+PeltaNex.saveReportFile);
		// Both conditions are always evaluated; a screenshot is taken when exportReport is above 1
		// or saving is on.
		if (PeltaNex.exportReport>1|PeltaNex.saveReportFile==1) {
			ReportControl.takePicture();
			// Reached only through the check above, so with exportReport at 1 the PACS send also
			// needs saveReportFile at 1; for example exportReport 1 and saveReportFile 0 gives no
			// screenshot and no send.
			if (PeltaNex.exportMode==2 & PeltaNex.exportReport==1) { 
				PeltaNex.dicom.backgroundSendToPACS(PeltaNex.patientPath, false); // send report to PACS in background
			}
		}
		// The file always gets the full scope 0 report, whatever scope was copied.
		if (PeltaNex.saveReportFile==1) this.writeReport(convertToRTFUnicode(this.getMainContent("rtf",0)));
		PeltaNex.setHelpLabel("info", "Rich text copied to clipboard, you can paste it onto an opened document.");
	} // end of copyToClipboard
	
	public void buildEditorContent()
	{
		// Always uses scope 0, so the pane shows the full report including signature; the panel's
		// type decides whether HTML or RTF markup is produced.
		this.jEditorPane.setText(this.getMainContent(type,0));
	} // end of buildEditorContent

	/**
	 * Overwrites report.rtf in the current patient folder; a failure is only logged when traceMode
	 * is above 1, and the caller gets no sign of it.
	 */
	public void writeReport(String text) {
		FileWriter fWriter = null;
		BufferedWriter writer = null;
		String filePath=PeltaNex.patientPath+PeltaNex.FILE_SEPARATOR+"report.rtf";
		try {
		    fWriter = new FileWriter(filePath);
		    writer = new BufferedWriter(fWriter);
		    writer.write(text);
		    writer.close();
		    
		} catch (Exception e) { 
			if (traceMode>1) System.out.println("Error!"); 	
		}		
	} // end of writeReport
	
	/**
	 * Any mode other than "html" yields RTF; the fragments set below (heading, paragraph, bold,
	 * line break, the less-than sign and the closing text) let the results part be written once
	 * for both formats.
	 */
	public String getMainContent(String mode, int scope) {
		String content="",p="",pClose="",br="",b="",bClose="",h="",hClose="",inf="",textEnd="";
		if (traceMode>1) System.out.println("getMainContent mode: "+mode+", scope:"+scope);
		if (traceMode>0) System.out.println("report start ...");
		if (mode.equals("html")) {
			// In HTML the less-than sign must be the &lt; entity, while RTF uses it as is.
			h="<h3>"; hClose="</h3>";p="<p>";pClose="</p>";br="<br>&nbsp;</br>";b="<b>";bClose="</b>";inf="&lt;";textEnd="<br />";
			content="<h1>"+getLocution(mode,"reportTitle")+"</h1>"; // title
			content+="<h2>"+getLocution(mode,"reportTo")+" ";
			if (traceMode>1) System.out.println("PeltaNex.reportLanguageNumber dans report: "+PeltaNex.reportLanguageNumber);
			if(ViewerControl.currentPatientGender.equals("M"))
				content+=getLocution(mode,"reportMr");
			if(ViewerControl.currentPatientGender.equals("F"))
				content+=getLocution(mode,"reportMrs");
			content+=" "+ViewerControl.currentPatientName+" "+WordUtils.capitalizeFully(ViewerControl.currentPatientFirstName);
			content+=", "+getLocution(mode,"reportDoB")+" "+ViewerControl.currentPatientDobLong+" ("+ViewerControl.currentPatientAge+" "+getLocution(mode,"reportYears")+")</h2>"; // name and DoB
			content+="<h2>"+getLocution(mode,"reportDate")+" "+ViewerControl.currentStudyDateLong+"</h2>";
			
			content+= "<p></p><h3>"+getLocution(mode,"reportIndication")+"</h3>";	
			content+= getLocution(mode,"reportIndicationDefault")+textEnd+"&nbsp;";
			content+= "<br /><h3>"+getLocution(mode,"reportTechnic")+"</h3>";	
			content+= getLocution(mode,"reportDevice") + " " +ViewerControl.magneticField+ " Tesla "+ViewerControl.currentMRSystem+"."; // device
			content+= "</p>";
			if (traceMode>1) System.out.println("content HTML part 1: "+content);
		}
		else { // RTF mode
			// In RTF the line break br stays empty, so blank lines come only from paragraph codes.
			h="\\pard\\sb120\\sa120\\sl252\\slmult1\\b\\fs22\\charscalex90 ";hClose="\\b0 ";p="\\par ";pClose="\\par ";b="\\b ";bClose="\\b0 ";inf="<";textEnd=" \\pard\\sb120\\sa120\\sl252\\slmult1\\b\\fs22\\charscalex90 \\par \\par";
			content="{\\rtf1\\ansi\\ansicpg1252\\deff0\\deflang1036\\deflangfe1036\\deftab708";
			content+="{\\fonttbl{\\f0\\fswiss\\fprq2\\fcharset0 Arial Narrow;}{\\f1\\froman\\fprq2\\fcharset0 Times New Roman;}{\\f2\\fnil\\fprq2\\fcharset2 Wingdings;}}";
			content+="{\\colortbl ;\\red255\\green255\\blue255;\\red0\\green0\\blue0;\\red102\\green102\\blue102;\\red217\\green217\\blue217;\\red204\\green204\\blue204;}";
			// The language entry supplies the RTF \lang code number taken from the translation
			// table.
			content+="\\viewkind4\\uc1\\lang"+getLocution(mode,"languageNumber");
			// Unlike HTML mode, which always writes the header, RTF leaves out the title, patient
			// line and indication and technique sections for any scope of 1 or more.
			if (scope<1) { // add title and patient summary
				content+="\\pard\\sa160\\sl252\\slmult1\\f0\\fs32"+getLocution(mode,"reportTitle");
				content+="\\par\\b\\fs24 ";
				content+=getLocution(mode,"reportTo")+" "+ViewerControl.currentPatientGender+" "+ViewerControl.currentPatientFirstName+" "+ViewerControl.currentPatientName;
				content+=", "+getLocution(mode,"reportDoB")+" "+ViewerControl.currentPatientDobLong+" ("+ViewerControl.currentPatientAge+" "+getLocution(mode,"reportYears")+")"; // name and DoB
				content+="\\par "+getLocution(mode,"reportDate")+" "+ViewerControl.currentStudyDateLong+" \\b0\\fs22\\par"; // study date
			}
			if (scope<1) { // add template report
				content+="\\pard\\sb120\\sa120\\sl252\\slmult1\\b\\charscalex90 "+getLocution(mode,"reportIndication")+"\\b0\\par ";
				content+=getLocution(mode,"reportIndicationDefault");
				content+="\\pard\\sa160\\sl252\\slmult1\\charscalex90 \\par";
				content+="\\pard\\sb120\\sa120\\sl252\\slmult1\\b\\charscalex90 "+getLocution(mode,"reportTechnic")+"\\b0\\par ";
				content+="\\pard\\sa160\\sl252\\slmult1\\charscalex90 "+getLocution(mode,"reportDevice") + " " +ViewerControl.magneticField+ " Tesla "+ViewerControl.currentMRSystem+".\\par"; // device
			}
		}
		content+=br+h+getLocution(mode,"reportResults")+hClose;
		if (traceMode>1) System.out.println("report liver iron ...");
		// A value above -1 means a region of interest still has to be placed, so only this fixed
		// English warning is written and all results, the conclusion and the signature are
		// skipped.
		if (ViewerControl.nextRoi > -1) {
			content+=p+b+"ALL SELECTED ROIs ARE NOT PLACED ON IMAGES !"+bClose+pClose;
			content+=p+br+pClose;
		}
		else {	
			content+=p+b+getLocution(mode,"reportLiverIron")+bClose+pClose;
			// A negative value marks a liver iron result that was not measured.
			if (ResultControl.licMicroMol<0) {
				content+=getLocution(mode,"reportLICNo");
			}
			else {
				// Bands in micromoles: below 37 is class 0, 37 to 74 class 1, 75 to 149 class 2,
				// 150 to 299 class 3, and 300 or more class 4; for example 120 gives reportLIC2.
				if (ResultControl.licMicroMol<37) {
					content+=getLocution(mode,"reportLIC0");	
				}
				else if (ResultControl.licMicroMol<75) {	
					content+=getLocution(mode,"reportLIC1");
				}
				else if (ResultControl.licMicroMol<150) {	
					content+=getLocution(mode,"reportLIC2");
				}
				else if (ResultControl.licMicroMol<300) {	
					content+=getLocution(mode,"reportLIC3");
				}
				else if (ResultControl.licMicroMol>=300) {	
					content+=getLocution(mode,"reportLIC4");
				}
				else {	
					content+=b+getLocution(mode,"reportScriptError")+bClose;
				}
				// Placeholders in the phrase are replaced by the method and algorithm names, and
				// the normal range is printed from getICText(36).
				content+=" "+getLocution(mode,"reportLICValue").replace("<licMethod>", ResultControl.licMethod).replace("<licAlgorithm>", ResultControl.licAlgorithm)+" "+b+getICText(mode,ResultControl.licMicroMol)+" "+getLocution(mode,"reportDryLiver")+bClose+" (N"+inf+getICText(mode,36)+").";
			}
			if (traceMode>1) System.out.println("report spleen iron ...");
			content+=p+b+getLocution(mode,"reportSpleenIron")+bClose+pClose;
			// Same negative marker and band limits as for the liver, applied to spleen iron.
			if (ResultControl.sicMicroMol<0) {
				content+=getLocution(mode,"reportSICNo");
			}
			else {
				if (ResultControl.sicMicroMol<37) {
					content+=getLocution(mode,"reportSIC0");
				}
				else if (ResultControl.sicMicroMol<75) {	
					content+=getLocution(mode,"reportSIC1");	
				}
				else if (ResultControl.sicMicroMol<150) {	
					content+=getLocution(mode,"reportSIC2");	
				}
				else if (ResultControl.sicMicroMol<300) {
					content+=getLocution(mode,"reportSIC3");	
				}
				else if (ResultControl.sicMicroMol>=300) {
					content+=getLocution(mode,"reportSIC4");	
				}
				else {
					content+=b+getLocution(mode,"reportScriptError")+bClose;
				}
				content+=" "+getLocution(mode,"reportSICValue1").replace("<sicMethod>", ResultControl.sicMethod).replace("<sicAlgorithm>", ResultControl.sicAlgorithm)+b+" "+getICText(mode,ResultControl.sicMicroMol)+bClose+". ";
				content+= getLocution(mode,"reportSICValue2");
			}
			// Cardiac T2*
			double heartT2starLimit=PeltaNex.heartT2starLimit;
			// A field above 2 Tesla switches to the separate 3 T T2* limit; that limit is used
			// both in the details and in the conclusion.
			if (ViewerControl.currentMRField>2) {			
				heartT2starLimit=PeltaNex.heart3TT2starLimit;
			}
			// The cardiac section appears only for values above -10, while the conclusion below
			// needs a value above 0.
			if (ResultControl.heartT2star>-10) {
				content+=p+b+getLocution(mode,"reportHeart")+bClose+pClose;				
				content+=" "+getLocution(mode,"reportCardiacT2").replace("<hicMethod>", ResultControl.hicMethod)+b+" "+String.valueOf(ResultControl.heartT2star)+" ms"+bClose+". ";
				content+= " "+getLocution(mode,"reportCardiacLimit").replace("<heartT2starLimit>", String.valueOf(heartT2starLimit));
			}
			
			if (traceMode>1) System.out.println("report liver fat...");
			content+=p+b+getLocution(mode,"reportLiverFat")+bClose+pClose;
			if (traceMode>1) System.out.println("ResultControl.ffMethod="+ResultControl.ffMethod);
			if (traceMode>1) System.out.println("ResultControl.licMicroMol="+ResultControl.licMicroMol);
			if (traceMode>1) System.out.println("ResultControl.ff="+ResultControl.ff);
			// The order of checks matters: "None" means no fat measurement, then high liver iron
			// takes over, and only then does an empty method count as an error.
			if (ResultControl.ffMethod.equals("None")) {
				content+=getLocution(mode,"reportFFNo");
			}
			// fat fraction is not reported when liver iron is above 150
			else if (ResultControl.licMicroMol>150) {
				content+=getLocution(mode,"reportFFLimit");
			}
			else if (ResultControl.ffMethod.equals("")) {
				content+=getLocution(mode,"reportFFError");
			}
			else {
				// Bands in percent: below 4 is grade 0, 4 to below 10 grade 1, 10 to below 16
				// grade 2, and anything larger grade 3, so 15.5 gives grade 2.
				if (ResultControl.ff<4) {	
					content+= getLocution(mode,"reportFF0");	
				}
				else if (ResultControl.ff<10) {
					content+=getLocution(mode,"reportFF1");	
				}
				else if (ResultControl.ff<16) {
					content+= getLocution(mode,"reportFF2");	
				}
				else if (ResultControl.ff>15) {
					content+= getLocution(mode,"reportFF3");	
				}
				else {
					content+= getLocution(mode,"reportScriptError");
				}
				content+=" "+getLocution(mode,"reportFFValue").replace("<ffMethod>", ResultControl.ffMethod)+" ";
				content+=b+String.valueOf(ResultControl.ff)+"%"+bClose+". ";
				if (ResultControl.ff>=4) {
					// Fills in twice and three times the fat fraction; for example 6 gives 12 and
					// 18, printed in the number format of ff.
					content+=getLocution(mode,"reportFGrade").replace("<ff2>", String.valueOf((ResultControl.ff*2))).replace("<ff3>", String.valueOf((ResultControl.ff*3)))+" ";
					content+=getLocution(mode,"reportFGrade3Times")+". ";
				}
			}		
			if (traceMode>1) System.out.println("report conclusion ...");
			// Scope 3 or more leaves out the conclusion, so only the detailed results remain.
			if (scope<3) { // add conclusion if no scope summary selected
				// The conclusion is written as one bold paragraph; the bold closes after the fat
				// summary.
				content+= pClose+br+h+getLocution(mode,"reportConclusion")+hClose+p+b;
				if (ResultControl.licMicroMol<0) {
					content+=getLocution(mode,"reportSummaryLICNo");
				}
				else if (ResultControl.licMicroMol<37) {	
					content+=getLocution(mode,"reportSummaryLIC0");	
				}
				else if (ResultControl.licMicroMol<75) {	
					content+=getLocution(mode,"reportSummaryLIC1");	
				}
				else if (ResultControl.licMicroMol<150) {	
					content+=getLocution(mode,"reportSummaryLIC2");	
				}
				else if (ResultControl.licMicroMol<300) {
					content+=getLocution(mode,"reportSummaryLIC3");	
				}
				else if (ResultControl.licMicroMol>=300) {
					content+=getLocution(mode,"reportSummaryLIC4");	
				}
				else {
					content+=getLocution(mode,"reportScriptError");
				}	
				
				content+=" "; // spleen
				if (ResultControl.sicMicroMol<0) {
					content+=getLocution(mode,"reportSummarySICNo");
				}
				else if (ResultControl.sicMicroMol<37) {
					content+=getLocution(mode,"reportSummarySIC0");
				}
				else if (ResultControl.sicMicroMol<75) {	
					content+=getLocution(mode,"reportSummarySIC1");
				}
				else if (ResultControl.sicMicroMol<150) {	
					content+=getLocution(mode,"reportSummarySIC2");
				}
				else if (ResultControl.sicMicroMol<300) {
					content+=getLocution(mode,"reportSummarySIC3");
				}
				else if (ResultControl.sicMicroMol>=300) {
					content+=getLocution(mode,"reportSummarySIC4");
				}
				else {
					content+=getLocution(mode,"reportScriptError");
				}
				content+=" "; // heart summary
				// A T2* below the field-dependent limit picks the Cardiac1 phrase, and a value at
				// or above it picks Cardiac0.
				if (ResultControl.heartT2star>0) {
					if (ResultControl.heartT2star<heartT2starLimit) {
						content+=getLocution(mode,"reportSummaryCardiac1");
					}
					else {
						content+=getLocution(mode,"reportSummaryCardiac0");
					}
					content+=" ";
				}
				// Here a missing fat result is detected through a negative ff, not through
				// ffMethod as in the details section.
				if (ResultControl.ff<0) {
					content+=getLocution(mode,"reportSummaryFFNo");
				}
				// fat fraction is not reported when liver iron is above 150
				else if (ResultControl.licMicroMol>150) {
					content+=getLocution(mode,"reportSummaryFFx");
				}			
				else if (ResultControl.ff<4) {
					content+= getLocution(mode,"reportSummaryFF0");
				}
				else if (ResultControl.ff<10) {
					content+=getLocution(mode,"reportSummaryFF1");
				}
				else if (ResultControl.ff<16) {
					content+=getLocution(mode,"reportSummaryFF2");
				}
				else if (ResultControl.ff>15) {
					content+=getLocution(mode,"reportSummaryFF3");		
				}
				else {
					content+= getLocution(mode,"reportScriptError");
				}
				content+=" "+bClose+pClose; // end of summary
				content+=" ";
			} // fin ajout conclusion
			// Only scope 0 adds the signature built from the prefix, names and optional suffix of
			// the logged-in user.
			if (scope==0) { // add the current user's signature
				content+=b+p;
				content+=PeltaNex.currentUserPrefix+" "+PeltaNex.currentUserFirstName+" "+PeltaNex.currentUserName;
				if (!PeltaNex.currentUserSuffix.equals("")) {
					content+=", "+PeltaNex.currentUserSuffix;
				}
				content+=" "+pClose+bClose+" ";
			}
			
			if (traceMode>0) System.out.println("report ending");
		}
		// The closing text is added in every mode and scope, including the warning case.
		content+=textEnd;
		if (traceMode>1) System.out.println(content);
		return content;
	}
	
	// replaces every non-ASCII character with an RTF \\u escape
	private String convertToRTFUnicode(String str) {
		Hashtable<String, String> replace = new Hashtable<String, String>();
	  for (int i=0;i<str.length();i++) {
		  String bit=str.substring(i, i+1);
		  int value=str.codePointAt(i);
		  if (value>127) {
			  replace.put(bit, "\\\\u"+value+"?");
		  }
	  }
	  Enumeration e = replace.keys();
	  String key,newValue;
	  while(e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    newValue = replace.get(key);
	    // replaceAll treats the key as a regular expression and the value as a replacement
	    // pattern, which is why the backslash is doubled above.
	    str = str.replaceAll(key, newValue);
	  }
	  return str;
	}
	
	/**
	 * value is an iron concentration in micromoles; ResultControl formats it, and only RTF output
	 * is escaped.
	 */
	public String getICText(String mode,int value) {
		if (mode.equals("rtf")) {
			return convertToRTFUnicode(ResultControl.getICText(value));
		}
		else {
			return ResultControl.getICText(value);
		}
	} // end of getICText
		
	/**
	 * Matching is case-insensitive and uses contains, so the first row from index 2 whose key
	 * includes item wins; a key that is part of a longer key found earlier in the table returns
	 * that row's text, and no match returns "".
	 */
	public String getLocution(String mode,String item) {
		item=item.toUpperCase();
		for (int i=2;i<this.reportTranslation.length;i++) {
			String test=this.reportTranslation[i][0].toUpperCase();
			if (test.contains(item)) {
				if (mode.contains("html")) {
					// HTML text is returned raw, so markup stored in the table is passed on as it
					// is.
					return this.reportTranslation[i][PeltaNex.reportLanguageNumber+1];
				}
				else {
					return convertToRTFUnicode(this.reportTranslation[i][PeltaNex.reportLanguageNumber+1]);
				}
			}
		}
		return "";
	} // end of getLocution

	/**
	 * Joins all lines without separators, so line breaks in the stream are lost; a read error is
	 * printed and the text read so far is returned.
	 */
	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();

	}
	
	 /**
	  * Holds a single payload under a single flavor; the clipboard gets the RTF byte stream built
	  * in copyToClipboard.
	  */
	 static class RtfTransferable implements Transferable {
			
			private Object data = null;
			private DataFlavor flavor;
			
			public RtfTransferable(Object data, DataFlavor flavor) {
				this.data 	= data;
				this.flavor	= flavor;
			}
			
			@Override
			public Object getTransferData(DataFlavor requestedFlavor) 
				throws UnsupportedFlavorException, IOException {
				
				// A null request is accepted and returns the data; any other flavor must have the
				// same MIME type, text/rtf here, or the request is refused.
				if(requestedFlavor != null && !flavor.isMimeTypeEqual(requestedFlavor)) {
					throw new UnsupportedFlavorException(requestedFlavor) ;
					
				}
				
				return data ;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor requestedFlavor) {
				return flavor.isMimeTypeEqual(requestedFlavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				// Only the one flavor given to the constructor is offered to pasting applications.
				DataFlavor[] ret = { flavor } ;
				return ret ;
			}
		}
	 
} // end of TextResultPanel
