package org.peltanex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A CSV file as written by ExportData: one row a line, cells separated by ';', no quoting.
 */
public class CSVFile {

	/**
	 * One array a line, each as long as that line's cell count, so rows can differ in length;
	 * getData hides the difference for reads past the end of a row.
	 */
	private ArrayList<String[]> rows = new ArrayList<String[]>();
	/** The largest number of cells in a row */
	private int colsCount = 0;

	public CSVFile(String path) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// the blank line that ends an exported file is no row
				if (line.isEmpty()) continue;
				// -1 keeps the empty cells at the end of the line
				String[] cells = line.split(";", -1);
				rows.add(cells);
				colsCount = Math.max(colsCount, cells.length);
			}
		}
	}

	public int getRowsCount() {
		return rows.size();
	}

	public int getColsCount() {
		return colsCount;
	}

	/** @return the cell at row and col (from 0), "" for an empty cell or one beyond the end of its row */
	public String getData(int row, int col) {
		// Only col is bounded here: a row outside 0 to getRowsCount()-1 makes the list throw
		// IndexOutOfBoundsException, and a negative col throws from the array.
		String[] cells = rows.get(row);
		if (col >= cells.length) return "";
		return cells[col];
	}
}
