/*
 * Builds and shows a window holding a checkbox tree of lesion categories, grouped by organ and by
 * aspect. Grouping nodes wrap Node objects, whose toString gives the label shown. Every leaf is
 * made by the static add helper and wraps a CheckBoxNodeData, which the scijava renderer and
 * editor draw and toggle as a checkbox. All nodes are linked before the DefaultTreeModel is built,
 * and the listeners attached afterwards only print a timestamped line for selection and model
 * events.
 */
package org.peltanex;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.scijava.swing.checkboxtree.CheckBoxNodeData;
import org.scijava.swing.checkboxtree.CheckBoxNodeEditor;
import org.scijava.swing.checkboxtree.CheckBoxNodeRenderer;

public class Target
{
	
    public Target()
    {
    	
    	    	
    	//-----------------------------------------------
        // Creating the tree
        //-----------------------------------------------

        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Node("Lesion"));
        // Local handles exist only for nodes that get children; leaf nodes are created and
        // attached inside add.
        DefaultMutableTreeNode org,liv,livTum,livTumBen,livTumMal;
        DefaultMutableTreeNode pan,panTum;
        DefaultMutableTreeNode kid,kidTum,kidTumBen,kidTumAde;
        org = new DefaultMutableTreeNode(new Node("Organ"));
           liv = new DefaultMutableTreeNode(new Node("Liver"));
              livTum = new DefaultMutableTreeNode(new Node("Tumor"));
                  livTumBen = new DefaultMutableTreeNode(new Node("Benign"));
                      add(livTumBen, "Cyst", false);
                      add(livTumBen, "Hemangioma", false);
                      add(livTumBen, "FNH", false);
                      add(livTumBen, "Adenoma", false);
                      add(livTumBen, "Angiomyolipoma", false);
                  livTumMal = new DefaultMutableTreeNode(new Node("Malignant"));
                      add(livTumMal, "HCC", false);
                      add(livTumMal, "Cholangiocarninoma", false);
                  livTum.add(livTumBen);
                  livTum.add(livTumMal);
              liv.add(livTum);
           pan = new DefaultMutableTreeNode(new Node("Pancreas"));
              panTum = new DefaultMutableTreeNode(new Node("Tumor"));
                  add(panTum, "Pseudocyst", false);
                  add(panTum, "Endocrine", false);
                  add(panTum, "TIPMP", false);
                  add(panTum, "Adenocarcinoma", false);
              pan.add(panTum);
           kid = new DefaultMutableTreeNode(new Node("Kidney"));
              kidTum = new DefaultMutableTreeNode(new Node("Tumor"));
                  kidTumBen = new DefaultMutableTreeNode(new Node("Benign"));
                      // Despite the indentation, kidTumAde is added to kidTum below, so
                      // Adenocarcinoma sits beside Benign rather than under it.
                      kidTumAde = new DefaultMutableTreeNode(new Node("Adenocarcinoma"));
                          add(kidTumBen, "Cyst", false);
                          add(kidTumBen, "Polycystic", false);
                          add(kidTumBen, "Oncocytoma", false);
                      add(kidTumAde, "Clear cell", false);
                      add(kidTumAde, "Papillary", false);
                      add(kidTumAde, "Chromophobe", false);
                  kidTum.add(kidTumBen);
                  kidTum.add(kidTumAde);
              kid.add(kidTum);
        org.add(liv);
        org.add(pan);
        org.add(kid);
        root.add(org);
        DefaultMutableTreeNode asp;
        asp = new DefaultMutableTreeNode(new Node("Aspect"));
        	add(asp, "Typical", false);
        	add(asp, "Atypical", false);
        	add(asp, "Exceptional", false);
        root.add(asp);
        // The model wraps the finished root, so it sees the whole hierarchy at once; the model
        // listener added later reports only changes made after this point.
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        JTree tree = new JTree(treeModel);
        
        
        // The renderer and editor draw CheckBoxNodeData leaves as checkboxes; setEditable(true) is
        // required, because a JTree that is not editable never starts its cell editor and the
        // boxes could not be toggled.
        CheckBoxNodeRenderer renderer = new CheckBoxNodeRenderer();
        tree.setCellRenderer(renderer);
        CheckBoxNodeEditor editor = new CheckBoxNodeEditor(tree);
        tree.setCellEditor(editor);
        tree.setEditable(true);
        //-----------------------------------------------
        // Listeners
        //-----------------------------------------------
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                System.out.println(System.currentTimeMillis() + ": selection changed");
            }
        });

        // When the editor commits a toggle, JTree hands the new value to the model's
        // valueForPathChanged, which in DefaultTreeModel raises treeNodesChanged, so that is the
        // event normally seen here.
        treeModel.addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
                System.out.println(System.currentTimeMillis() + ": nodes changed");
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                System.out.println(System.currentTimeMillis() + ": nodes inserted");
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                System.out.println(System.currentTimeMillis() + ": nodes removed");
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                System.out.println(System.currentTimeMillis() + ": structure changed");
            }
        });

        //-----------------------------------------------
        // Display of components
        //-----------------------------------------------
        JFrame frame = new JFrame("Add a ROI");
        // The scroll pane lets the expanded tree exceed the fixed 300 by 200 frame; with no close
        // operation set, closing the window only hides it, as in Swing's default.
        JScrollPane scrollPane = new JScrollPane(tree);
        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.setSize(300, 200);
        frame.setVisible(true);
    }
    
    /**
     * Label holder for grouping nodes. Every call here passes only a name, so Values is an empty
     * array rather than null, and myIndex stays 0 until setIndex is called.
     */
    class Node {
        String name;
        String[] Values;
        int myIndex;
        
        public Node(String name, String ... Values) {
            this.name = name;
            this.Values = Values;
        }

        public String toString() {
            return name;
        }
        
        public int getMyIndex() {
        	return myIndex;
        }
        
        public void setIndex(int selectedValueIndex) {
        	myIndex = selectedValueIndex;
        }
        
        public String[] getValues() {
        	return Values;
        }
    }
    
    /**
     * Creates a leaf wrapping CheckBoxNodeData with the given label and initial checked state and
     * appends it as the last child of parent, which may still be detached from the tree; every
     * caller here ignores the returned node.
     */
    private static DefaultMutableTreeNode add(DefaultMutableTreeNode parent, String text, boolean checked)
    {
        CheckBoxNodeData data = new CheckBoxNodeData(text, checked);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(data);
        parent.add(node);
        return node;
    }
}
