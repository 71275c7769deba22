package org.peltanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers: rounding, growing arrays, date and time conversions between DICOM
 * (yyyyMMdd, HHmmss) and slash format (dd/MM/yyyy, HH:mm:ss), folder deletion and zipping.
 */
public class Tools {

	/** Rounds to the given number of decimals, e.g. round(12.34, 1) = 12.3 */
	public static double round(double value, int decimals) {
		double factor = Math.pow(10, decimals);
		// Math.round rounds halves up, so round(2.5, 0) = 3.0 and round(-2.5, 0) = -2.0. Negative
		// decimals round to tens, e.g. round(1234, -2) = 1200.0.
		return Math.round(value * factor) / factor;
	}

	/** @return a new array: the given one with the value appended */
	public static <T> T[] push(T[] array, T value) {
		return push(array, value, array.length);
	}

	public static boolean[] push(boolean[] array, boolean value) {
		return push(array, value, array.length);
	}

	public static int[] push(int[] array, int value) {
		return push(array, value, array.length);
	}

	/** @return a new array: the given one with the value inserted at index (later entries move up one) */
	public static <T> T[] push(T[] array, T value, int index) {
		// index must be between 0 and array.length. For example, push([a,b,c], x, 1) gives
		// [a,x,b,c].
		T[] result = Arrays.copyOf(array, array.length + 1);
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = value;
		return result;
	}

	public static boolean[] push(boolean[] array, boolean value, int index) {
		boolean[] result = Arrays.copyOf(array, array.length + 1);
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = value;
		return result;
	}

	public static int[] push(int[] array, int value, int index) {
		int[] result = Arrays.copyOf(array, array.length + 1);
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = value;
		return result;
	}

	/** Strict date format: an invalid date such as 00/00/0000 is not accepted */
	private static SimpleDateFormat format(String pattern) {
		// A new formatter is made on every call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format;
	}

	/** Reformats a date, "" when it is not a date in the from pattern (e.g. "") */
	private static String convertDate(String date, String from, String to) {
		try {
			// Only ParseException is caught, so a null date is not turned into "".
			return format(to).format(format(from).parse(date));
		} catch (ParseException e) {
			return "";
		}
	}

	/** DICOM date yyyyMMdd to dd/MM/yyyy, "" for an empty or invalid date */
	public static String dicomDateToSlashDate(String date) {
		return convertDate(date, "yyyyMMdd", "dd/MM/yyyy");
	}

	/** dd/MM/yyyy to DICOM date yyyyMMdd, "" for an empty or invalid date */
	public static String slashDateToDicomDate(String date) {
		return convertDate(date, "dd/MM/yyyy", "yyyyMMdd");
	}

	/** DICOM time HHmmss[.ffffff] (or HHmm, HH) to HH:mm:ss */
	public static String dicomTimeToSlashTime(String time) {
		String t = time.trim();
		if (t.indexOf('.') >= 0) t = t.substring(0, t.indexOf('.'));
		// Missing digits are padded with zeros and the digits are not range checked. For example,
		// "0930" gives "09:30:00", "143015.123" gives "14:30:15", and "" gives "00:00:00".
		t = (t.replace(":", "") + "000000").substring(0, 6);
		return t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
	}

	/** HH:mm:ss to DICOM time HHmmss */
	public static String slashTimeToDicomTime(String time) {
		return time.replace(":", "");
	}

	/** Shifts a dd/MM/yyyy date by days; a date that cannot be read is returned as it is */
	public static String addDaysToSlashDate(String date, int days) {
		return shift(date, "dd/MM/yyyy", Calendar.DAY_OF_MONTH, days);
	}

	/** Shifts a HH:mm:ss time by minutes (around midnight it wraps within the day); a time that cannot be read is returned as it is */
	public static String addMinutesToSlashTime(String time, int minutes) {
		return shift(time, "HH:mm:ss", Calendar.MINUTE, minutes);
	}

	private static String shift(String value, String pattern, int field, int amount) {
		try {
			Calendar calendar = Calendar.getInstance();
			// Fields that are not in the pattern take their defaults, so a time is placed on a
			// single day and a minute shift wraps within it.
			calendar.setTime(format(pattern).parse(value));
			calendar.add(field, amount);
			return format(pattern).format(calendar.getTime());
		} catch (ParseException e) {
			return value;
		}
	}

	public static String formatSlashDate(Date date) {
		return format("dd/MM/yyyy").format(date);
	}

	public static String formatSlashTime(Date date) {
		return format("HH:mm:ss").format(date);
	}

	/** @return the age in whole years at the given date */
	public static int computeAge(Date dob, Date at) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(dob);
		Calendar now = Calendar.getInstance();
		now.setTime(at);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// one year less before the birthday
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--;
		return age;
	}

	public static void deleteFolder(String folder) {
		deleteFolder(new File(folder));
	}

	/** Deletes the folder and all its content; nothing happens if it does not exist */
	public static void deleteFolder(File folder) {
		// listFiles returns null for a plain file or a missing path, and the recursion stops
		// there.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFolder(file);
			}
		}
		// The content is removed first because File.delete only removes empty directories.
		folder.delete();
	}

	/**
	 * Zips the files of a folder and its subfolders.
	 *
	 * @param withFolderName true to start every entry with the folder name, false for entries
	 * relative to the folder
	 */
	public static void zipFolder(String folder, String zipFile, boolean withFolderName) throws IOException {
		File source = new File(folder);
		// try-with-resources closes the stream, which writes the zip directory, even when a file
		// fails part way.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addToZip(zip, source, withFolderName ? source.getName() + "/" : "");
		}
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		// folder must be an existing directory. Empty subfolders produce no entry, and entry names
		// always use "/" as the separator.
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					in.transferTo(zip);
				}
				zip.closeEntry();
			}
		}
	}
}
