/*
 * Root of the study tree: getRoot returns itself, toogleSelection does nothing, and it is empty
 * when children() returns null.
 */
package org.peltanex;

import java.io.Serializable;

public class Hierarchy extends MRStudy implements Serializable {

	public Hierarchy() {
	}

	public boolean isEmpty() {
		if(children() == null) return true;
		else return false;
	}
	public String getStudySerieImageColumn() { return "root"; }
	public void toogleSelection(boolean select) { /* do nothing */ }

	@Override
	public MRStudy getRoot() { return this; }
}
