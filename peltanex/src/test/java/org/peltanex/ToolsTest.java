/*
 * Checks the Tools helpers and CSVFile against worked values: conversions between DICOM dates and
 * times and slash formats, date and time shifts, array push, and reading a semicolon-separated
 * file whose rows differ in length.
 */
package org.peltanex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void convertsDatesAndTimesBetweenDicomAndSlashFormats() {
		assertEquals("05/03/1970", Tools.dicomDateToSlashDate("19700305"));
		assertEquals("", Tools.dicomDateToSlashDate(""));
		assertEquals("19700305", Tools.slashDateToDicomDate("05/03/1970"));
		// "00/00/00" stands for no date: it converts to an empty string, and shifting leaves it
		// unchanged.
		assertEquals("", Tools.slashDateToDicomDate("00/00/00"));
		assertEquals("14:07:09", Tools.dicomTimeToSlashTime("140709.123456"));
		assertEquals("140709", Tools.slashTimeToDicomTime("14:07:09"));
	}

	@Test
	public void shiftsDatesByDaysAndTimesByMinutes() {
		// 2018 is not a leap year: 29 days back to 1 February, 31 to 1 January, 31 to 1 December
		// and 9 more make 100.
		assertEquals("22/11/2017", Tools.addDaysToSlashDate("02/03/2018", -100));
		assertEquals("00/00/00", Tools.addDaysToSlashDate("00/00/00", -100));
		// Minus 100 minutes wraps past midnight.
		assertEquals("23:20:05", Tools.addMinutesToSlashTime("01:00:05", -100));
	}

	@Test
	public void pushAppendsOrInsertsIntoANewArray() {
		// With an index the value is inserted there; without one it is appended.
		String[] names = Tools.push(new String[] {"a", "c"}, "b", 1);
		assertArrayEquals(new String[] {"a", "b", "c"}, names);
		assertArrayEquals(new String[] {"a", "b", "c", "d"}, Tools.push(names, "d"));
		assertArrayEquals(new int[] {1, 2}, Tools.push(new int[] {2}, 1, 0));
	}

	@Test
	public void csvFileReadsCellsWithEmptyOnesAsEmptyStrings() throws Exception {
		File file = folder.newFile("data.csv");
		try (FileWriter writer = new FileWriter(file)) {
			// The rows have 4, 2 and 4 cells, counting the trailing empty cell. The column count
			// is the widest row, and a short row reads as empty strings past its end.
			writer.write("Data=Iron & fat;;Serie;\nNumber;Name\n1;;GRE;\n");
		}
		CSVFile csv = new CSVFile(file.getPath());
		assertEquals(3, csv.getRowsCount());
		assertEquals(4, csv.getColsCount());
		assertEquals("Data=Iron & fat", csv.getData(0, 0));
		assertEquals("GRE", csv.getData(2, 2));
		assertEquals("", csv.getData(2, 1));
		assertEquals("", csv.getData(1, 3));
	}
}
