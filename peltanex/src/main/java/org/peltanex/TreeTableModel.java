package org.peltanex;

import javax.swing.tree.TreeModel;

/**
 * A tree model that also answers table questions, so each node can fill one row of columns.
 */
public interface TreeTableModel extends TreeModel {
	
	// Returns the number of columns
	public int getColumnCount();

	// Returns the name of the column

	public String getColumnName(int column);

	// Returns the type of the column

	public Class getColumnClass(int column);

	// Returns the Object element in the
	// column for the node specified in the
	// first parameter.
	public Object getValueAt(Object node, int column);

	// Returns true if the specified node is
	// editable.
	public boolean isCellEditable(Object node, int column);

	// Sets the edited value as being at the
	// specified column, for the node
	// specified.
	public void setValueAt(Object aValue, Object node, int column);

}
