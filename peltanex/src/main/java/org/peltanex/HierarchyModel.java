/*
 * Configures a tree-table of studies, series and images through four parallel arrays indexed by
 * column (header text, getter name, setter name, column class), all handed to
 * DynamicTreeTableModel. isCellEditable then limits editing to the tree column for non-root nodes,
 * the coil column of series with an unknown coil, and the selection checkboxes.
 */
package org.peltanex;

import javax.swing.tree.DefaultMutableTreeNode;

public class HierarchyModel extends DynamicTreeTableModel{
	
	private static final String[] columnNames = {
        "Patient",
        "Study-Series-Images",
        "Seq",
        "TR (ms)",
        "FA (°)",
        "Coil",
        "Recognized as",
        "TE (ms)",
        "Loc (mm)",
        "Select"};
	
	private static final String[] methodNames = { 
		"getPatientInfos",
		"getStudySerieImageInfos",
		"getSeqType",
		"getTR",
		"getFA",
		"getReceivingCoils",
		"getSeqRecoAs",
		"getTE",
        "getSliceLocation",
        "getSelected",
        };
	
	/**
	 * An empty name means the column has no setter; only Coil and Select are writable.
	 */
	private static final String[] setterMethodNames = { 
	        "",
	        "",
	        "",
	        "",
	        "",
	        "setCoil", 
	        "",
	        "",
	        "",
	        "setChecked"};
	
     private static final Class[] classes = {
       			String.class,
       			TreeTableModel.class,
       			String.class,
       			String.class,
       			String.class,
       			String.class,
       			String.class,
       			String.class,
       			String.class,
       			Boolean.class,
               };
	
	@Override
    public boolean isCellEditable(Object node, int column) {
        switch (column) {
	        case 1: return ( node != getRoot()); //tree column
	        // Compares the exact runtime class, so a subclass of MRSerie is not editable here.
	        case 5: if(node.getClass() == MRSerie.class) {
	        			MRSerie serie = (MRSerie)node;
	        			return serie.isUnknownCoil();
	  			   	}
        			else return false; //coil column, editable only for unknown coils
	        case 6: return false; //recognized-as column
	        case 9: return true; //selection checkboxes column
	        default: return false;
        }
    }

	public HierarchyModel(DefaultMutableTreeNode root) {
		super(root, columnNames, methodNames, setterMethodNames, classes);
	}
}
