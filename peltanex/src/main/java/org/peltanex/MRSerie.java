package org.peltanex;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A serie of the DICOM tree. It holds the serie data read from DICOM (keys and values), the state
 * of its selection checkbox and whether its node is open; its parent is an MRStudy and its
 * children are MRImage nodes.
 */
public class MRSerie extends DefaultMutableTreeNode {

	/** The serie data: the map is shared, not copied, so later changes to it are seen here */
	private Map<String, String> serieData;
	private boolean selected = false;
	/** 0: closed, 1: open (see BrowserControl.changeCurrentSelection) */
	private int open = 0;

	public MRSerie(Map<String, String> serieData) {
		this.serieData = serieData;
	}

	/** @return the value of the key, or null if the serie has no such key */
	public String get(String key) {
		return serieData.get(key);
	}

	/**
	 * @param level "study" to read the data of the parent study, otherwise the serie's own data
	 * @return the value of the key, or null if absent
	 */
	public String get(String level, String key) {
		// The parent must be an MRStudy: with no parent this throws NullPointerException, and with
		// another parent type ClassCastException. A null level also throws.
		if (level.equalsIgnoreCase("study")) return ((MRStudy) getParent()).get(key);
		return serieData.get(key);
	}

	/**
	 * @param level "study" to read the data of the parent study, otherwise the serie's own data
	 * @param type "int" for an Integer, "double" or "Double" for a Double
	 * @return the value of the key as a number, 0 when it is missing or not a number
	 */
	public Object get(String level, String key, String type) {
		return MRStudy.toNumber(get(level, key), type);
	}

	public void put(String key, String value) {
		serieData.put(key, value);
	}

	public Map<String, String> getSerieData() {
		return serieData;
	}

	/** @return the data of the parent study */
	public Map<String, String> getStudyData() {
		return ((MRStudy) getParent()).getStudyData();
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getOpen() {
		return open;
	}

	public void setOpen(int open) {
		this.open = open;
	}

	/**
	 * The receiving coil is unknown when DICOM gives none (no 0018,1250 nor 0051,100F): the user
	 * then chooses it in the coil column, and may change that choice.
	 */
	public boolean isUnknownCoil() {
		// Both DICOM keys must be present and empty, since a null fails "".equals. A missing
		// receivingCoil counts as not empty. For example, "" and "" with no receivingCoil gives
		// true.
		return "".equals(get("receivingCoil_1")) && "".equals(get("receivingCoil_2"))
				&& !"".equals(get("receivingCoil"));
	}

	/** Called by the coil column of the tree table: stores the chosen coil and recognizes the serie again */
	public void setCoil(String coil) {
		// The coil is stored before recognition, so recognizeSerie reads the chosen coil.
		put("receivingCoil", coil);
		BrowserControl.recognizeSerie(this);
	}

	/** Called by the checkbox of the tree table (column "Select") */
	public void setChecked(Boolean checked) {
		setSelected(checked);
		BrowserControl.toggleSelection(this);
	}

	/** Tree column of the tree table */
	public String getStudySerieImageInfos() {
		// Missing keys show as "null", e.g. "null null" for a serie with neither key.
		return get("serieNumber") + " " + get("serieDesc");
	}

	public String getSeqType() {
		return get("seqType");
	}

	public String getTR() {
		return get("tr");
	}

	public String getFA() {
		return get("fa");
	}

	public String getReceivingCoils() {
		return get("receivingCoil");
	}

	/** Column "Recognized as": its renderer reads "seqRecoAs" and "message" from the serie data */
	public Map<String, String> getSeqRecoAs() {
		// This is the live map, so the renderer sees later puts.
		return serieData;
	}

	/** The label of the serie in the tree */
	@Override
	public String toString() {
		return getStudySerieImageInfos();
	}
}
