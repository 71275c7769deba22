package org.peltanex;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An image of the DICOM tree. It holds the image data read from DICOM (keys and values) and the
 * state of its selection checkbox; its parent is an MRSerie.
 */
public class MRImage extends DefaultMutableTreeNode {

	/** The image data: the map is shared, not copied, so later changes to it are seen here */
	private Map<String, String> imageData;
	private boolean selected = false;

	public MRImage(Map<String, String> imageData) {
		this.imageData = imageData;
	}

	/** @return the value of the key, or null if the image has no such key */
	public String get(String key) {
		return imageData.get(key);
	}

	/**
	 * @param level "image" (any case): the image's own data
	 * @param type "int" for an Integer, "double" or "Double" for a Double
	 * @return the value of the key as a number, 0 when it is missing or not a number
	 */
	public Object get(String level, String key, String type) {
		// The level is not read, since an image has only its own data.
		return MRStudy.toNumber(imageData.get(key), type);
	}

	public void put(String key, String value) {
		imageData.put(key, value);
	}

	public Map<String, String> getImageData() {
		return imageData;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** Called by the checkbox of the tree table (column "Select") */
	public void setChecked(Boolean checked) {
		// The state is stored before the browser is told, so toggleSelection sees the new value. A
		// null checked throws when it is unboxed.
		setSelected(checked);
		BrowserControl.toggleSelection(this);
	}

	/** Tree column of the tree table */
	public String getStudySerieImageInfos() {
		// A missing imageNumber shows as "Image null".
		return "Image " + get("imageNumber");
	}

	public String getTE() {
		return get("te");
	}

	public String getSliceLocation() {
		return get("sliceLocation");
	}

	/** The label of the image in the tree */
	@Override
	public String toString() {
		return getStudySerieImageInfos();
	}
}
