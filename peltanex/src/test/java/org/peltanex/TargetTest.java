/*
 * Constructing Target should show a frame titled "Add a ROI". The test finds it among the showing
 * frames and takes the first JTree in its content pane. It checks that the tree is editable, that
 * its root is "Lesion", and that each checkbox node is an unchecked leaf, 20 in all, then disposes
 * the frame.
 */
package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;
import org.scijava.swing.checkboxtree.CheckBoxNodeData;

public class TargetTest {

	/**
	 * Depth-first: a nested container is searched before later siblings, so the first JTree in
	 * component order is returned, or null.
	 */
	static JTree findTree(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTree)
				return (JTree) child;
			if (child instanceof Container) {
				JTree t = findTree((Container) child);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test
	public void targetShowsTheCheckboxTreeOfLesionLabels() {
		new Target();
		JFrame frame = null;
		// If several showing frames match, the last one listed is kept.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && "Add a ROI".equals(f.getTitle()))
				frame = (JFrame) f;
		assertNotNull(frame);
		JTree tree = findTree(frame.getContentPane());
		assertTrue(tree.isEditable());
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals("Lesion", root.getUserObject().toString());
		int checkboxes = 0;
		for (Object o : Collections.list(root.depthFirstEnumeration())) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
			if (node.getUserObject() instanceof CheckBoxNodeData) {
				assertTrue(node.isLeaf());
				assertFalse(((CheckBoxNodeData) node.getUserObject()).isChecked());
				checkboxes++;
			}
		}
		// 7 liver, 4 pancreas, 6 kidney labels and 3 aspects
		assertEquals(20, checkboxes);
		// Disposing closes the window the constructor opened.
		frame.dispose();
	}
}
