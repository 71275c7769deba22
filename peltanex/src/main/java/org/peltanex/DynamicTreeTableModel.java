package org.peltanex;

import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A TreeTableModel over a tree of TreeNodes whose columns are read and written through methods of
 * the nodes, found by name: getterMethodNames[c] (no argument) gives the value of column c for a
 * node, setterMethodNames[c] (one argument, "" for none) writes it. A node without the getter
 * shows an empty cell.
 */
public class DynamicTreeTableModel implements TreeTableModel {

	/**
	 * The arrays are kept as given, not copied, and must all have at least getColumnCount()
	 * entries.
	 */
	private TreeNode root;
	private String[] columnNames;
	private String[] getterMethodNames;
	private String[] setterMethodNames;
	private Class[] cTypes;
	private EventListenerList listenerList = new EventListenerList();

	/** The four arrays are indexed by column */
	public DynamicTreeTableModel(TreeNode root, String[] columnNames, String[] getterMethodNames, String[] setterMethodNames, Class[] cTypes) {
		this.root = root;
		this.columnNames = columnNames;
		this.getterMethodNames = getterMethodNames;
		this.setterMethodNames = setterMethodNames;
		this.cTypes = cTypes;
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}

	public int getIndexOfChild(Object parent, Object child) {
		// -1 for a null argument follows the TreeModel contract.
		if (parent == null || child == null) return -1;
		return ((TreeNode) parent).getIndex((TreeNode) child);
	}

	/** The tree column is not edited as text: nothing to do */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int column) {
		return cTypes[column];
	}

	/** @return the value of the column's getter on the node, null if the node has no such getter */
	public Object getValueAt(Object node, int column) {
		try {
			// getMethod finds only public methods, inherited ones included. The lookup repeats on
			// every call, and any failure (missing method, exception in the getter) shows as null.
			return node.getClass().getMethod(getterMethodNames[column]).invoke(node);
		} catch (Exception e) {
			return null;
		}
	}

	/** A column is editable when it has a setter */
	public boolean isCellEditable(Object node, int column) {
		// Only an empty name disables editing; a null setter name counts as editable.
		return !"".equals(setterMethodNames[column]);
	}

	/** Calls the column's setter on the node with the value, then tells the listeners the node changed */
	public void setValueAt(Object aValue, Object node, int column) {
		if ("".equals(setterMethodNames[column])) return;
		// The first public one-argument method with the name wins, whatever its parameter type. If
		// none matches, nothing is written and no event fires.
		for (Method method : node.getClass().getMethods()) {
			if (method.getName().equals(setterMethodNames[column]) && method.getParameterCount() == 1) {
				try {
					method.invoke(node, aValue);
				} catch (Exception e) {
					// A wrong value type or a failing setter is printed, and no change event is
					// sent.
					e.printStackTrace();
					return;
				}
				fireTreeNodeChanged((TreeNode) node);
				return;
			}
		}
	}

	private void fireTreeNodeChanged(TreeNode node) {
		TreeNode parent = node.getParent();
		TreeModelEvent event;
		if (parent == null) {
			// the root has no parent: the event holds the root alone
			event = new TreeModelEvent(this, new Object[] {node});
		} else {
			ArrayList<Object> path = new ArrayList<Object>();
			// Prepending builds the path from the root down to the parent, e.g. [root, A, parent].
			for (TreeNode n = parent; n != null; n = n.getParent()) {
				path.add(0, n);
			}
			event = new TreeModelEvent(this, path.toArray(), new int[] {parent.getIndex(node)}, new Object[] {node});
		}
		// getListeners returns an array copy, so a listener that removes itself during the event
		// does not disturb the loop.
		for (TreeModelListener listener : listenerList.getListeners(TreeModelListener.class)) {
			listener.treeNodesChanged(event);
		}
	}
}
