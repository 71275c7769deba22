/*
 * Shows a DICOM header as a read-only three-column Swing table whose inner model reads every row
 * and cell from the data array. It also rebuilds the shared static array PeltaNex.anonymize, whose
 * rows are [tag, value] pairs. Each addition makes the array one row longer with an empty value,
 * and each removal makes it one row shorter. Both log the whole list afterwards. The constructor
 * assigns data, so the row count and cell values come from the header array.
 */
package org.peltanex;

import ij.IJ;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Panel showing the DICOM header of one image as a three-column table (group/element, tag name,
 * value) and keeping the anonymize list in PeltaNex in step with added or removed tags.
 */
public class DicomTagsTable extends JPanel implements TableModelListener{
    
    private boolean DEBUG = false;

    /**
     * Row array read by MyTableModel for every count and cell; each row holds the tag, the tag
     * name and the value in columns 0 to 2.
     */
    public Object[][] data;

    /**
     * Tags from column 0 of PeltaNex.anonymize as they were when the constructor ran; later calls
     * to addToAnonymize or removeTagToAnonymize do not update it.
     */
    public ArrayList<String> anoList = new ArrayList<String>();
    
    public MyTableModel tableModel = new MyTableModel();
    
    /**
     * Field initializers run in order, so the model exists before the table that wraps it, and the
     * table's three columns come from the model's column names.
     */
    public JTable table = new JTable(tableModel);

    public DicomTagsTable(DicomHeader dcmHeader) {
        super();
        super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                       
        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        table.getColumnModel().getColumn(2).setPreferredWidth(450);
        // Registering here makes tableChanged run for every fireTableCellUpdated from
        // MyTableModel.setValueAt.
        table.getModel().addTableModelListener(this);
        
        table.setPreferredScrollableViewportSize(new Dimension(700, 500));
        table.setFillsViewportHeight(true);
        
        // init data table
        data = dcmHeader.getArray();
        
        // preparing for patient ID & number anonymization
        String tagValue;
        int index=-1;
        for (String[] ano : PeltaNex.anonymize) {
             anoList.add(ano[0]);
        }
        
        // search and get patient's name
        tagValue = dcmHeader.searchTag("0010,0010");
        String findName="";
        Pattern modele = Pattern.compile("//^");
        String[] items;
        items = modele.split(tagValue);
        // A single piece longer than 2 characters keeps the whole value as the name; with several
        // pieces the first is used only when longer than 1 character, else findName stays empty.
        if(items.length==1 && items[0].length() > 2) findName = tagValue;
        else if (items.length > 1 && items[0].length() > 1 ) findName = items[0];

        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane);
    }
    
 
    public void saveTableChanges(){
        for (int i = 0; i < PeltaNex.anonymize.length; i++) {
                    IJ.log("line "+i+": "+PeltaNex.anonymize[i][0]+", to erase this value:"+PeltaNex.anonymize[i][1]);
                }
    }
    
    /**
     * Grows the array by one through a temporary copy and appends [tag, ""]; a tag already present
     * gets a second row. Example: 9 rows become 10, with the new tag at index 9.
     */
    public void addToAnonymize(String tag){
        int oldSize = PeltaNex.anonymize.length;
        String[][] temp = new String[oldSize+1][2];
        System.arraycopy(PeltaNex.anonymize, 0, temp, 0, oldSize);
        temp[oldSize][0]=tag;
        temp[oldSize][1]="";
        // copy back
        PeltaNex.anonymize = new String[oldSize+1][2];
        System.arraycopy(temp, 0, PeltaNex.anonymize, 0, oldSize+1);
        saveTableChanges();
    }
    
    /**
     * Removes only the first row from index 8 onward whose tag equals the argument; if j stays 0
     * there was no match and the array is left as is. Example: 10 rows with the tag at index 9
     * leave 9 rows, 0 to 8 unchanged.
     */
    public void removeTagToAnonymize(String tag){
        int oldSize = PeltaNex.anonymize.length;
        int j=0;
        // the first 8 entries are never removed
        for(int i=8;i<oldSize;i++){
            if(PeltaNex.anonymize[i][0].equals(tag)) {
                j=i;
                break;
            }
        }
        
        if(j>7){
            String[][] temp = new String[oldSize][2];
            System.arraycopy(PeltaNex.anonymize, 0, temp, 0, oldSize);
            PeltaNex.anonymize = new String[oldSize-1][2];
            for(int i=0;i<oldSize;i++){
                if(i<j) {
                    PeltaNex.anonymize[i][0]=temp[i][0];
                    PeltaNex.anonymize[i][1]=temp[i][1];
                }
                if(i>j) {
                    PeltaNex.anonymize[i-1][0]=temp[i][0];
                    PeltaNex.anonymize[i-1][1]=temp[i][1];
                }
            }
        }
        saveTableChanges();
    }
    
    /*
     * 'tableChanged()' from TableModelListener interface; reads the changed row but does nothing with it yet
     */
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        TableModel model = (TableModel)e.getSource();
        String tag = (String)model.getValueAt(row, 0);
        String value = (String)model.getValueAt(row, 2);
    }
    
    /*
     * Define the model instance for the generic JTable
     */
    class MyTableModel extends AbstractTableModel {
        
        private String[] columnNames = {"Group, Element",
                                        "Tag name",
                                        "Content value"};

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
         * JTable uses this method to determine the default renderer/ editor for each cell.
         */
        public Class getColumnClass(int c) {
            // Takes each column's class from row 0, so the table needs at least one row and a
            // non-null value in each of its cells.
            return getValueAt(0, c).getClass();
        }

        /*
         * The table is read-only.
         */
        public boolean isCellEditable(int row, int col) {
            // Because no cell is editable, JTable editing never calls setValueAt; only code calls
            // it.
            return false;
        }

        public void setValueAt(Object value, int row, int col) {
            if (DEBUG) {
                System.out.println("Setting value at " + row + "," + col
                                   + " to " + value
                                   + " (an instance of "
                                   + value.getClass() + ")");
            }

            // Writes into the shared data array, then notifies listeners so the cell repaints and
            // tableChanged runs.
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
