package org.peltanex;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A study of the DICOM tree. It holds the study data read from DICOM (keys and values) and the
 * state of its selection checkbox; its children are MRSerie nodes.
 */
public class MRStudy extends DefaultMutableTreeNode {

	/** The study data: the map is shared, not copied, so later changes to it are seen here */
	private Map<String, String> studyData;
	private boolean selected = false;

	public MRStudy() {
		this(new HashMap<String, String>());
	}

	public MRStudy(Map<String, String> studyData) {
		this.studyData = studyData;
	}

	/** @return the value of the key, or null if the study has no such key */
	public String get(String key) {
		return studyData.get(key);
	}

	/**
	 * @param type "int" for an Integer, "double" or "Double" for a Double
	 * @return the value of the key as a number, 0 when it is missing or not a number
	 */
	public Object get(String key, String type) {
		return toNumber(studyData.get(key), type);
	}

	/** Converts a data value to an Integer ("int") or a Double, 0 when missing or not a number */
	static Object toNumber(String value, String type) {
		double d = 0;
		if (value != null) {
			try {
				// Surrounding spaces are allowed, e.g. " 12 " reads as 12. "NaN" and "Infinity"
				// also parse.
				d = Double.parseDouble(value.trim());
			} catch (NumberFormatException e) {
				d = 0;
			}
		}
		// Any other type gives a Double, and a null type throws. The cast truncates toward zero:
		// "3.9" gives 3 and "-3.9" gives -3. A NaN gives 0, and values beyond the int range stop
		// at Integer.MIN_VALUE or MAX_VALUE.
		if (type.equalsIgnoreCase("int")) return Integer.valueOf((int) d);
		return Double.valueOf(d);
	}

	public Map<String, String> getStudyData() {
		return studyData;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** Called by the checkbox of the tree table (column "Select") */
	public void setChecked(Boolean checked) {
		setSelected(checked);
		// The state is set first. toogleSelection ignores its argument and passes this node.
		toogleSelection(checked);
	}

	/** Passes the click on the checkbox to the browser, which (un)selects the series and images */
	public void toogleSelection(boolean select) {
		BrowserControl.toggleSelection(this);
	}

	/** Column "Patient" of the tree table */
	public String getPatientInfos() {
		return get("patientName") + " (" + get("patientSex") + "-" + get("patientAge") + ")";
	}

	/** Tree column of the tree table */
	public String getStudySerieImageInfos() {
		return get("studyDate") + " " + get("studyDesc");
	}

	/** The label of the study in the tree */
	@Override
	public String toString() {
		return getStudySerieImageInfos();
	}
}
