/*
 * Builds a Swing panel for editing an MR protocol: a name field, four free-text fields for device,
 * brand, MR field and system, two combo boxes, and a table of sequence recognition rules. The
 * table shows rows held by the inner MyTableModel, which receives protocolData once in the
 * constructor. The insert, append and delete buttons call the model, which rebuilds its row array
 * and fires a full data-changed event. The sequence, mode, normalization and recognized-type
 * columns are edited through combo boxes. writeProtocol turns protocol settings into key=value
 * text written to a file under the ImageJ plugins folder.
 */
package org.peltanex;

import ij.IJ;
import ij.Prefs;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ProtocolTable extends JPanel
	implements ActionListener,
	DropTargetListener,
	TableModelListener {
	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * Resolves to <ImageJ home>/plugins/IronByMR using the platform separator; writeProtocol puts
	 * each protocol file directly in this folder.
	 */
	private static String PLUGIN_PATH = Prefs.getHomeDir() + FILE_SEPARATOR + "plugins" + FILE_SEPARATOR + "IronByMR";



	/**
	 * writeProtocol logs its start and end to the ImageJ log only when this is above 1, so the
	 * default of 1 keeps it silent.
	 */
	private int traceMode=1;
	/**
	 * When true, MyTableModel.setValueAt prints each edit and then the full row data to standard
	 * output.
	 */
	private boolean DEBUG = false;
	
	JButton addButton, insertButton, delButton;
	MyTableModel model = new MyTableModel();
	JTable table = new JTable(model);
	JPanel lepanelProtoc;
	JTextField protocField;
	JTextField deviceField;
	JTextField fieldField;
	JTextField brandField;
	JTextField systemField;
	JComboBox showField;
	JComboBox selectField;
	private static JFrame frame;
	/**
	 * Default rules, each row with twelve entries in the column order of MyTableModel.columnNames;
	 * in the first row, for example, "GR" is the sequence, "2D" the mode and "IP-OP" the
	 * recognized type.
	 */
	public Object[][] protocolData= {
	    {"", "GR", "", "", "2D", "80-150", "2-4", "0.45-0.55 0.95-1.05 1.45-1.55 1.95-2.05","","","","IP-OP"},
	    {"", "GR", "", "", "2D", "80-150", "1", "0.45-0.55","20","Body","","GRE"},
	    {"", "GR", "", "", "2D", "80-150", "1", "n 0.95-1.05","20","Body","","GRE"},
	    {"", "GR", "", "", "3D", "80-150", "6-20", "n 0.45-0.55","20","Body","","ME"}
		};
	public void setProtocolData(Object[][] _protocolData) {
		// Only replaces this field: the model got its array in the constructor, so a later call
		// does not change the rows already shown.
		this.protocolData=_protocolData;
	}
	
	public ProtocolTable(String _protocolName) {
		super(new GridLayout(1, 0));
		
		JPanel lepanel = new JPanel();
		lepanel.setLayout(new BoxLayout(lepanel, BoxLayout.PAGE_AXIS));

		// Placeholder names beginning with "Add a " are replaced by a prompt, and the name "Iron &
		// fat" is made read-only just below.
		if (_protocolName.startsWith("Add a ")) _protocolName="Enter a protocol name";
		
//		protocol name panel

		lepanelProtoc = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));

		JLabel labelProtoc = new JLabel("MR protocol name:", SwingConstants.TRAILING);
		labelProtoc.setPreferredSize(new Dimension(130,13));
		labelProtoc.setMaximumSize(new Dimension(130,13));
		lepanelProtoc.add(labelProtoc);

		this.protocField = new JTextField(_protocolName, 20);
		if (_protocolName.equals("Iron & fat")) protocField.setEditable(false);
		protocField.addActionListener(this);

		labelProtoc.setLabelFor(protocField);
		lepanelProtoc.add(protocField);
		
		lepanel.add(lepanelProtoc);
		JPanel lepanelParam1 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));

//		deviceField
		JLabel labelDevice = new JLabel("Specific device:", SwingConstants.TRAILING);
		labelDevice.setPreferredSize(new Dimension(130,13));
		labelDevice.setMaximumSize(new Dimension(130,13));
		lepanelParam1.add(labelDevice);
		deviceField = new JTextField("", 5);
		deviceField.setDragEnabled(true);

		labelDevice.setLabelFor(deviceField);
		lepanelParam1.add(deviceField);

//		brandField
		JLabel labelBrand = new JLabel("Specific brand:", SwingConstants.TRAILING);
		labelBrand.setPreferredSize(new Dimension(130,13));
		labelBrand.setMaximumSize(new Dimension(130,13));
		lepanelParam1.add(labelBrand);
		brandField = new JTextField("", 5);
		brandField.setDragEnabled(true);

		labelBrand.setLabelFor(brandField);
		lepanelParam1.add(brandField);

//		fieldField
		JLabel labelField = new JLabel("Specific MR field:", SwingConstants.TRAILING);
		labelField.setPreferredSize(new Dimension(130,13));
		labelField.setMaximumSize(new Dimension(130,13));
		lepanelParam1.add(labelField);
		fieldField = new JTextField("", 5);
		fieldField.setDragEnabled(true);

		labelField.setLabelFor(fieldField);
		lepanelParam1.add(fieldField);

//		systemField
		JLabel labelSystem = new JLabel("Specific system:", SwingConstants.TRAILING);
		labelSystem.setPreferredSize(new Dimension(130,13));
		labelSystem.setMaximumSize(new Dimension(130,13));
		lepanelParam1.add(labelSystem);
		systemField = new JTextField("", 5);
		systemField.setDragEnabled(true);

		labelSystem.setLabelFor(systemField);
		lepanelParam1.add(systemField);

		lepanel.add(lepanelParam1);

		JPanel lepanelParam2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
//		showField
		JLabel labelShow = new JLabel("Show series:", SwingConstants.TRAILING);
		labelShow.setPreferredSize(new Dimension(130,13));
		labelShow.setMaximumSize(new Dimension(130,13));
		lepanelParam2.add(labelShow);

		String[] items={"only recognized", "all series"};
		showField = new JComboBox(items);
		// Both combo boxes start on their first item, "only recognized" for shown series and
		// "none" for selection mode.
		showField.setSelectedItem(items[0]);

		labelShow.setLabelFor(showField);
		lepanelParam2.add(showField);

//		selectField
		JLabel labelSelect = new JLabel("Selection mode:", SwingConstants.TRAILING);
		labelSelect.setPreferredSize(new Dimension(130,13));
		labelSelect.setMaximumSize(new Dimension(130,13));
		lepanelParam2.add(labelSelect);

		String[] items2={"none", "only all echoes", "all recognized series", "all"};
		selectField = new JComboBox(items2);
		selectField.setSelectedItem(items2[0]);

		labelSelect.setLabelFor(selectField);
		lepanelParam2.add(selectField);

		lepanel.add(lepanelParam2);
		
//		rules explanation
		JPanel lepanelRules = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
		JLabel labelRules = new JLabel("Sequences recognition rules:", SwingConstants.TRAILING);
		lepanelRules.add(labelRules);
		lepanel.add(lepanelRules);

//		Rules table of definition
		model.setData(protocolData);
		// Replaces the JTable built by the field initializer. Both tables share the same model,
		// but only this one is placed in the scroll pane and given combo editors.
		table = new JTable(model);
		table.setPreferredScrollableViewportSize(new Dimension(800, 150));
		table.setFillsViewportHeight(true);
		

		String[] itemsSeq={"-", "IPOP", "GRE", "ME"};
		// Column indices refer to the columnNames order in MyTableModel: 11 is "Recognized as", 1
		// "Sequence", 4 "Mode", 10 "Normalized".
		setUpColumn(table, table.getColumnModel().getColumn(11), itemsSeq);

		String[] itemsType={"-", "SE", "IR", "GR", "MP", "RM"};
		setUpColumn(table, table.getColumnModel().getColumn(1), itemsType);

		String[] itemsMode={"-", "2D", "3D"};
		setUpColumn(table, table.getColumnModel().getColumn(4), itemsMode);

		String[] itemsNorm={"-", "No", "Yes"};
		setUpColumn(table, table.getColumnModel().getColumn(10), itemsNorm);
		
		//Create the scroll pane and add the table to it.
		JScrollPane scrollPane = new JScrollPane(table);
		//Add the scroll pane to this panel.
		lepanel.add(scrollPane);
		
		JPanel lepanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
//		Insert button
		insertButton = new JButton("Insert a serie before");
		insertButton.addActionListener(this);
		lepanelButtons.add(insertButton);
//		Add button
		addButton = new JButton("Add a serie at the end");
		addButton.addActionListener(this);
		lepanelButtons.add(addButton);
//		Delete button
		delButton = new JButton("Delete selected serie");
		delButton.addActionListener(this);
		lepanelButtons.add(delButton);
		lepanel.add(lepanelButtons);
		
		add(lepanel);
	}

	/**
	 * Rejects drags whose action is neither copy nor move; accepted drags need no further handling
	 * here.
	 */
	public void dragEnter(DropTargetDragEvent e) {
        if (!isDragAcceptable(e)) {
            e.rejectDrag();
            return;
        }
	}

	public void dragOver(DropTargetDragEvent arg0) {
		
	}

	public void dropActionChanged(DropTargetDragEvent e) {
        if (!isDragAcceptable(e)) {
            e.rejectDrag();
            return;
        }
	}

	public void dragExit(DropTargetEvent arg0) {
		
	}

	/**
	 * Accepts a drop as a copy only when it offers plain text, reading the string and reporting
	 * the drop complete. A missing text flavour, or any exception during the transfer, rejects the
	 * drop instead.
	 */
	public void drop(DropTargetDropEvent e) {
		if (!isDropAcceptable(e)) {
            e.rejectDrop();
            return;
        }
        try {
			Transferable tr = e.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				e.acceptDrop(DnDConstants.ACTION_COPY);
				String dragContent = (String)tr.getTransferData(DataFlavor.stringFlavor);

				e.getDropTargetContext().dropComplete(true);
			}
			else
			{
				System.out.println("Drop failed: " + e);
				e.rejectDrop();
			}
		} catch (Exception e2)
		{
			e2.printStackTrace();
			e.rejectDrop();
		}
		
	}
	
    public boolean isDropAcceptable(DropTargetDropEvent e) {
        // The action is tested as a bit mask, so copy, move or both pass, while a link-only action
        // does not.
        if ((e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
            return true;
        }
        return false;
    }

	private boolean isDragAcceptable(DropTargetDragEvent e) {
        if ((e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
          return true;
      }
      return false;
  }

	public void actionPerformed(ActionEvent evt) {
		// Each source is checked separately; pressing Enter in the name field only prints a
		// message to standard error.
		if (evt.getSource() == protocField) {
			System.err.println("Problème ProtocolTable");
		}
		if (evt.getSource() == addButton) {
			// Passing the current row count makes addRow append after the last row.
			model.addRow(model.data.length);
		}
		if (evt.getSource() == insertButton) {
			// getSelectedRow returns -1 when nothing is selected, and addRow then shows an error
			// instead of inserting.
			int selectedRow = table.getSelectedRow();
			model.addRow(selectedRow);
		}
		if (evt.getSource() == delButton) {
			// Asking to edit an invalid cell makes JTable stop any edit in progress first,
			// committing its value before the row array is rebuilt.
			table.editCellAt(-1, -1);
			model.deleteRow(table.getSelectedRow());
		}
	}

	public void tableChanged(TableModelEvent e) {
		int firstRow = e.getFirstRow();
		int index = e.getColumn();
		TableModel model = (TableModel)e.getSource();
	}
	
	/**
	 * Assembles the protocol as comment lines plus key=value lines, then writes it to
	 * Protocol_<name>.txt in PLUGIN_PATH; the name "Liver" gives <ImageJ
	 * home>/plugins/IronByMR/Protocol_Liver.txt. Apart from the name, every header value written
	 * comes from the empty strings and zeros set just below.
	 */
	public void writeProtocol(String _protocolName) {
		
		if (this.traceMode > 1) IJ.log("writeProtocol ...");

		String protocolName=_protocolName;
		String protocolDescription="";
		String protocolStudyDescription="";
		String protocolSpecificDevice="";
		String protocolSpecificField="";
		String protocolSpecificBrand="";
		String protocolSpecificSystem="";
		int protocolRecordPositions=0;
		int protocolAutoSelection=0;
		// sequences starts with no rows, so no sequence= lines follow the header.
		String sequences[][] = new String[0][0];

		String protocolText="// Describing a specific protocol\n";
		protocolText+="protocolName="+protocolName+"\n";
		protocolText+="protocolDescription="+protocolDescription+"\n";
		protocolText+="protocolRecordPositions="+Integer.toString(protocolRecordPositions)+"\n";
		protocolText+="protocolAutoSelection="+Integer.toString(protocolAutoSelection)+"\n";
		protocolText+="protocolStudyDescription="+protocolStudyDescription+"\n";
		protocolText+="protocolSpecificDevice="+protocolSpecificDevice+"\n";
		protocolText+="protocolSpecificField="+protocolSpecificField+"\n";
		protocolText+="protocolSpecificBrand="+protocolSpecificBrand+"\n";
		protocolText+="protocolSpecificSystem="+protocolSpecificSystem+"\n";

		protocolText+="\n"+"// Recognized sequences: the first line of a list corresponds to 0"+"\n";
		
		String sequenceText="";
		for (int i=0; i<sequences.length; i++) {
			sequenceText="sequence=";
			for (int j=0; i<sequences[i].length; j++) {
				sequenceText+=sequences[i][j]+"/";
			}
			protocolText+=sequenceText+"\n";
		}
		
		try {
			String protocolFilePath=this.PLUGIN_PATH+this.FILE_SEPARATOR+"Protocol_"+protocolName+".txt";
			// FileWriter replaces any existing file of that name, and a write failure is shown in
			// an ImageJ message dialog rather than thrown.
			FileWriter fstream = new FileWriter(protocolFilePath);
			BufferedWriter out = new BufferedWriter(fstream);

			out.write(protocolText);
			out.close();
		} catch (Exception e2) {//Catch exception if any
			IJ.showMessage("Message", "Error when writing protocol file: "+e2.getMessage());
		}
		
		if (this.traceMode > 1) IJ.log("writeProtocol ... ok");

	}
	
	/**
	 * Gives every cell of the column a combo box editor listing items, so edits commit one of
	 * those strings.
	 */
	public void setUpColumn(JTable table, TableColumn column, String[] items) {
	    //Set up the combo box editor for the column cells.
	    JComboBox comboBox = new JComboBox(items);
	    column.setCellEditor(new DefaultCellEditor(comboBox));
	}
	
	/**
	 * Non-static inner class, so its methods can reach the enclosing table and the DEBUG flag.
	 * Rows are Object arrays of twelve cells matching columnNames, and every row insertion or
	 * deletion replaces data with a new array.
	 */
	class MyTableModel extends AbstractTableModel {
	    private String[] columnNames = {
	    		"Serie description",
	    		"Sequence",
	    		"Variant",
	    		"Options",
	    		"Mode",
	    		"TR",
	    		"n TEs",
	    		"TE(s)",
	    		"FA",
	    		"Coil",
	    		"Normalized",
	    		"Recognized as"};
	    private Object[][] data;

	    /**
	     * Inserts a blank row at index row and shifts later rows down. With 4 rows and row 1, row
	     * 0 is copied across, rows 1 to 3 move to 2 to 4, and the new line lands at index 1. With
	     * row 4, the second copy has length 0 and the line is appended. A negative row only shows
	     * an error.
	     */
	    public void addRow(int row) {
	    	if (row<0) {
	    		IJ.error("Please, select a row before.");
	    	}
	    	else {
		    	Object[][] temp = new Object[data.length][12];
		    	System.arraycopy(data, 0, temp, 0, data.length);
	    		data = new Object[temp.length+1][12];
	    		// New rows hold "?" as the description and empty strings elsewhere, so every cell
	    		// is a String.
	    		Object[] newLine={"?","","","","","","","","","","",""};
		    	if (row<data.length) {
			    	System.arraycopy(temp, 0, data, 0, row);
			    	System.arraycopy(temp, row, data, row+1, temp.length-row);
		    	}
		    	else {
		    		System.arraycopy(temp, 0, data, 0, row-1);
		    	}
		    	data[row]=newLine;
			    fireTableDataChanged();
	    	}
      	
	    }
	    
	    /**
	     * Removes the row and closes the gap. With 4 rows and row 1, row 0 and rows 2 to 3 are
	     * copied into a 3-row array. The first copy is skipped when deleting row 0, and the second
	     * when deleting the last row.
	     */
	    public void deleteRow(int row) {
	    	if (row<0) {
	    		IJ.error("Please, select a row before.");
	    	}
	    	else {
		    	Object[][] temp = new Object[data.length-1][12];
		    	if (row>0) {
			    	System.arraycopy(data, 0, temp, 0, row);
		    	}
		    	if (row<data.length-1) {
		    		System.arraycopy(data, row+1, temp, row, temp.length-row);
		    	}
	    		data = new Object[temp.length][12];
	    		System.arraycopy(temp, 0, data, 0, temp.length);
		    	// Selection is cleared because indices after the deleted row now point to
		    	// different rows.
		    	table.clearSelection();
			    fireTableDataChanged();
	    	}
	    }
	    
	    public void setData(Object[][] _data) {
	    	this.data=_data;
	    }

	    public int getColumnCount() {
	        return columnNames.length;
	    }

	    public int getRowCount() {
	        return data.length;
	    }

	    public String getColumnName(int col) {
	        return columnNames[col];
	    }

	    public Object getValueAt(int row, int col) {
	        return data[row][col];
	    }

	    /*
	     * JTable uses this method to determine the default renderer/
	     * editor for each cell.
	     */
	    public Class getColumnClass(int c) {
	        // The class comes from the cell in row 0, so the table needs at least one row and that
	        // cell must be non-null; with String cells the column class is String.
	        return getValueAt(0, c).getClass();
	    }

	    /*
	     * Don't need to implement this method unless your table's
	     * editable.
	     */
	    public boolean isCellEditable(int row, int col) {
	        //Note that the data/cell address is constant,
	        //no matter where the cell appears onscreen.
	        if (row < 10) {
	            // Both branches return true, so every cell is editable whatever its row.
	            return true;
	        } else {
	            return true;
	        }
	    }

	    /*
	     * Don't need to implement this method unless your table's
	     * data can change.
	     */
	    public void setValueAt(Object value, int row, int col) {
	        if (DEBUG) {
	            System.out.println("Setting value at " + row + "," + col
	                               + " to " + value
	                               + " (an instance of "
	                               + value.getClass() + ")");
	        }
	        
	        // The value is stored at model coordinates, and only that cell is announced to
	        // listeners.
	        data[row][col] = value;
	        fireTableCellUpdated(row, col);

	        if (DEBUG) {
	            System.out.println("New value of data:");
	            printDebugData();
	        }
	    }

	    private void printDebugData() {
	        int numRows = getRowCount();
	        int numCols = getColumnCount();

	        for (int i=0; i < numRows; i++) {
	            System.out.print("    row " + i + ":");
	            for (int j=0; j < numCols; j++) {
	                System.out.print("  " + data[i][j]);
	            }
	            System.out.println();
	        }
	        System.out.println("--------------------------");
	    }
	}

}
