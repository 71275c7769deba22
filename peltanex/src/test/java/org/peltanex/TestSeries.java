package org.peltanex;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Random;
import java.util.UUID;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

/**
 * Test data: one MR study of small generated DICOM series (64x64, 16-bit unsigned, explicit VR little
 * endian), written under a folder, one sub-folder Se&lt;number&gt; per series and one file per echo and slice.
 * Every series of one instance shares the study UID, the patient and the field strength.
 * <p>
 * The image is a phantom of four uniform discs (liver, spleen, muscle, pancreas, centres in image pixels
 * below) on a background of about 10 with low noise. A disc's signal at echo time TE is
 * s0·exp(-TE/t2star)·|1-ff + ff·exp(2πi·TE·Δf)|, Δf = ImagingFrequency × fatPeaks[0][1] (the program's main
 * fat peak), so in-phase echoes give s0·exp(-TE/t2star) and opposed-phase echoes that times |1-2ff|.
 * Browse with {@link #browse(File)}.
 */
public class TestSeries {
	static {
		TestInstall.HOME.getPath(); // the install folder must be user.dir before PeltaNex loads
	}

	public static final int SIZE = 64;
	/** Pixel spacing in mm. */
	public static final double PIXEL = 3.0;
	public static final Point LIVER = new Point(20, 24), SPLEEN = new Point(46, 20), MUSCLE = new Point(44, 44),
			PANCREAS = new Point(20, 48), BACKGROUND = new Point(57, 57);
	/**
	 * In the same order as the tissues and centres in pixels().
	 */
	private static final int[] RADIUS = {13, 8, 7, 6};
	private static final double BACKGROUND_MEAN = 10, BACKGROUND_SD = 2;

	/** A disc of the phantom. */
	public static class Tissue {
		public final double s0, t2star, ff;

		/** @param t2star ms; ff fat fraction 0..1 */
		public Tissue(double s0, double t2star, double ff) {
			this.s0 = s0;
			this.t2star = t2star;
			this.ff = ff;
		}

		public double signal(double te, double fatHz) {
			// te is in ms, so /1000 gives seconds. hypot gives the modulus of the water plus fat
			// sum: at phase π it is |1-2ff|.
			double phase = 2 * Math.PI * te / 1000 * fatHz;
			return s0 * Math.exp(-te / t2star) * Math.hypot(1 - ff + ff * Math.cos(phase), ff * Math.sin(phase));
		}
	}

	public Tissue liver = new Tissue(1000, 20, 0), spleen = new Tissue(800, 40, 0), muscle = new Tissue(600, 30, 0),
			pancreas = new Tissue(900, 30, 0);
	/** Slices per series, 10 mm apart from location 0. */
	public int slices = 1;
	/** 0008,0070 of the series written next. */
	public String manufacturer = "Generic";
	/** 0010,0030 and 0008,0020 of the series written next. */
	public String birthDate = "19700101", studyDate = "20240115";

	public final File folder;
	/** 1.5 or 3 (tesla). */
	public final double field;
	/**
	 * A "2.25." UID with the random UUID written as a decimal integer. Every instance gets a new
	 * study UID.
	 */
	public final String studyUID = "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
	/**
	 * A fixed seed gives repeatable noise. The generator is shared, though, so a series' noise
	 * depends on what was written before it.
	 */
	private final Random noise = new Random(1);

	/** A 1.5 T study under this folder. */
	public TestSeries(File folder) {
		this(folder, 1.5);
	}

	public TestSeries(File folder, double field) {
		this.folder = folder;
		this.field = field;
	}

	/** MHz, as in ImagingFrequency. */
	public double frequency() {
		// 42.577 MHz per tesla, rounded to 4 decimals: 1.5 T gives 63.8655, 3 T gives 127.731.
		return Math.round(field * 42.577 * 10000) / 10000.0;
	}

	/** Fat-water shift in Hz, as BrowserControl.getTEphase uses it. */
	public double fatHz() {
		return frequency() * PeltaNex.fatPeaks[0][1];
	}

	/** TE (ms, 2 decimals) of the k-th in-phase echo (phase k). */
	public double inPhase(int k) {
		// k/fatHz seconds times 1000 gives ms, and ×100 before rounding keeps 2 decimals. For
		// example, a 200 Hz shift gives 5.00 ms for k = 1.
		return Math.round(k * 100000 / fatHz()) / 100.0;
	}

	/** TE (ms, 2 decimals) of the k-th opposed-phase echo (phase k-0.5). */
	public double opposed(int k) {
		// With a 200 Hz shift, k = 1 gives 2.50 ms.
		return Math.round((k - 0.5) * 100000 / fatHz()) / 100.0;
	}

	/** Multi-echo GRE, body coil, TR 150, FA 20: "ME " (plus "SIR "/"Dixon " when its TEs hit those phases). */
	public File multiEcho(int number, double... te) throws Exception {
		return series(number, "ME GRE", "GR", "BODY", 150, 20, null, te);
	}

	/** GRE, body coil, TR 120, FA 20: one in-phase TE gives "Body GRE in&lt;k&gt; ", in-phase TEs 1,2,3 "ME SIR ". */
	public File bodyGre(int number, double... te) throws Exception {
		return series(number, "GRE body", "GR", "BODY", 120, 20, null, te);
	}

	/**
	 * The GRE series for SIR: in-phase echoes 1, 2, 3 (1.5 T) or 1, 2, 4 (3 T), one Body GRE series each,
	 * numbered first, first+1, first+2: "Body GRE in1 ", "Body GRE in2 ", "Body GRE in3 "/"in4 ".
	 * (The same TEs in one series give "ME SIR ".)
	 */
	public void sirSeries(int first) throws Exception {
		// Any field below 3 is treated as 1.5 T.
		int[] k = field >= 3 ? new int[] {1, 2, 4} : new int[] {1, 2, 3};
		for (int i = 0; i < k.length; i++)
			bodyGre(first + i, inPhase(k[i]));
	}

	/** Opposed and in-phase echoes 1 in one series (surface coil): "Dixon ". */
	public File dixon(int number) throws Exception {
		return series(number, "Dual echo", "GR", "TORSO", 150, 70, null, opposed(1), inPhase(1));
	}

	/**
	 * Single-echo GRE series (body coil, TR 150, FA 20) that the parser merges by the default
	 * mergeSeriesIfContains (".*_eco[0-9].*"): "gre_Eco&lt;i&gt;_liver" is echo i+1. Numbered first.. in TE
	 * order; they become one series "gre_ME" ("ME " for 3 TEs or more), whose number is that of the echo
	 * series read first (first..first+n-1), so keep those numbers free of other series.
	 */
	public void echoesToMerge(int first, double... te) throws Exception {
		for (int i = 0; i < te.length; i++)
			series(first + i, "gre_Eco" + i + "_liver", "GR", "BODY", 150, 20, null, te[i]);
	}

	/** A body-coil GRE with contrast agent (0008,0010 set): excluded at parsing, "post-contrast images". */
	public File injected(int number, double te) throws Exception {
		return series(number, "GRE body post", "GR", "BODY", 120, 20, "GADOLINIUM", te);
	}

	/**
	 * Any series; each TE is one file per slice. Unrecognised ("?" with a message): e.g. TR 50 ("GRE with TR
	 * below 100 ms") or coil "TORSO" with one echo ("Not body coil GRE"); sequence "SE" is excluded at
	 * parsing ("not GR or RM or EP") unless noExclusion.
	 *
	 * @param coil ReceiveCoilName: "BODY" is read as Body, "TORSO" as Surface
	 * @param contrast 0008,0010 (injected) or null
	 * @return the series folder
	 */
	public File series(int number, String description, String sequence, String coil, double tr, double fa,
			String contrast, double... te) throws Exception {
		File dir = new File(folder, "Se" + number);
		dir.mkdirs();
		String seriesUID = studyUID + "." + number;
		for (int s = 0; s < slices; s++) {
			for (int e = 0; e < te.length; e++) {
				// Echo varies fastest. With 3 echoes, slice 2 echo 1 is instance 4.
				int instance = s * te.length + e + 1;
				AttributeList list = new AttributeList();
				put(list, TagFromName.SOPClassUID, SOPClass.MRImageStorage);
				put(list, TagFromName.SOPInstanceUID, seriesUID + "." + instance);
				put(list, TagFromName.ImageType, "ORIGINAL", "PRIMARY", "M", "ND");
				put(list, TagFromName.StudyDate, studyDate);
				put(list, TagFromName.SeriesDate, "20240115");
				put(list, TagFromName.AcquisitionDate, "20240115");
				put(list, TagFromName.StudyTime, "101500");
				// Series and acquisition times differ per series number.
				put(list, TagFromName.SeriesTime, String.valueOf(101600 + number));
				put(list, TagFromName.AcquisitionTime, String.valueOf(101600 + number));
				put(list, TagFromName.AccessionNumber, "A1");
				put(list, TagFromName.Modality, "MR");
				put(list, TagFromName.Manufacturer, manufacturer);
				put(list, TagFromName.ManufacturerModelName, "Test MR");
				put(list, TagFromName.InstitutionName, "Test Hospital");
				put(list, TagFromName.ReferringPhysicianName, "Doctor^Test");
				put(list, TagFromName.StudyDescription, "Abdomen^Liver");
				put(list, TagFromName.SeriesDescription, description);
				put(list, TagFromName.PatientName, "Test^Patient");
				put(list, TagFromName.PatientID, "TP0001");
				put(list, TagFromName.PatientBirthDate, birthDate);
				put(list, TagFromName.PatientSex, "F");
				put(list, TagFromName.PatientWeight, "60");
				// The tags: ScanningSequence, SequenceVariant, ImagingFrequency (0018,0084),
				// MagneticFieldStrength (0018,0087), FlipAngle (0018,1314), ReceiveCoilName
				// (0018,1250), TransmitCoilName (0018,1251).
				put(list, new AttributeTag(0x0018, 0x0020), sequence);
				put(list, new AttributeTag(0x0018, 0x0021), "SP");
				put(list, TagFromName.MRAcquisitionType, "2D");
				put(list, TagFromName.SliceThickness, "8");
				put(list, TagFromName.SpacingBetweenSlices, "10");
				put(list, TagFromName.RepetitionTime, String.valueOf(tr));
				put(list, TagFromName.EchoTime, String.valueOf(te[e]));
				put(list, TagFromName.EchoNumbers, String.valueOf(e + 1));
				put(list, new AttributeTag(0x0018, 0x0084), String.valueOf(frequency()));
				// The text is "3" for any field of 3 or more, else "1.5", while ImagingFrequency
				// uses the exact field.
				put(list, new AttributeTag(0x0018, 0x0087), field >= 3 ? "3" : "1.5");
				put(list, new AttributeTag(0x0018, 0x1314), String.valueOf(fa));
				put(list, new AttributeTag(0x0018, 0x1250), coil);
				put(list, new AttributeTag(0x0018, 0x1251), "BODY");
				put(list, TagFromName.AcquisitionContrast, "MIXED");
				put(list, TagFromName.PatientPosition, "HFS");
				put(list, TagFromName.StudyInstanceUID, studyUID);
				put(list, TagFromName.SeriesInstanceUID, seriesUID);
				put(list, TagFromName.FrameOfReferenceUID, studyUID + ".0");
				put(list, TagFromName.StudyID, "1");
				put(list, TagFromName.SeriesNumber, String.valueOf(number));
				put(list, TagFromName.AcquisitionNumber, "1");
				put(list, TagFromName.InstanceNumber, String.valueOf(instance));
				// Locations 10 mm apart match SpacingBetweenSlices. With slices 8 mm thick, this
				// leaves 2 mm gaps.
				double location = 10 * s;
				// 64 × 3 / 2 = 96, so the image spans -96..96 mm, centred on 0.
				double corner = -SIZE * PIXEL / 2;
				put(list, TagFromName.ImagePositionPatient, String.valueOf(corner), String.valueOf(corner),
						String.valueOf(location));
				put(list, TagFromName.ImageOrientationPatient, "1", "0", "0", "0", "1", "0");
				put(list, TagFromName.SliceLocation, String.valueOf(location));
				if (contrast != null)
					put(list, new AttributeTag(0x0008, 0x0010), contrast);
				short[] pixels = pixels(te[e]);
				int max = 0;
				for (short p : pixels)
					max = Math.max(max, p & 0xffff);
				put(list, TagFromName.SamplesPerPixel, "1");
				put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
				put(list, TagFromName.Rows, String.valueOf(SIZE));
				put(list, TagFromName.Columns, String.valueOf(SIZE));
				put(list, TagFromName.PixelSpacing, String.valueOf(PIXEL), String.valueOf(PIXEL));
				put(list, TagFromName.BitsAllocated, "16");
				put(list, TagFromName.BitsStored, "16");
				put(list, TagFromName.HighBit, "15");
				put(list, TagFromName.PixelRepresentation, "0");
				put(list, TagFromName.WindowCenter, String.valueOf(max / 2));
				// At least 1, so an all-zero image still gets a positive width.
				put(list, TagFromName.WindowWidth, String.valueOf(Math.max(max, 1)));
				OtherWordAttribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
				pixelData.setValues(pixels);
				list.put(pixelData);
				// Takes the SOP class and instance UIDs from the list, so these must be put first.
				FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "PELTANEXTEST");
				list.write(new File(dir, "E" + (e + 1) + "_S" + (s + 1) + ".dcm"), TransferSyntax.ExplicitVRLittleEndian,
						true, true);
			}
		}
		return dir;
	}

	private short[] pixels(double te) {
		Tissue[] tissues = {liver, spleen, muscle, pancreas};
		Point[] centres = {LIVER, SPLEEN, MUSCLE, PANCREAS};
		double fatHz = fatHz();
		short[] pixels = new short[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				// Noise is drawn for every pixel, discs included, so the random sequence does not
				// depend on where the discs are. Values are clipped at 0.
				double v = Math.max(0, BACKGROUND_MEAN + BACKGROUND_SD * noise.nextGaussian());
				for (int t = 0; t < tissues.length; t++)
					if (centres[t].distance(x, y) <= RADIUS[t])
						v = tissues[t].signal(te, fatHz);
				// Clamped to 65535 before the cast. Values above 32767 become negative shorts that
				// read back unsigned (PixelRepresentation 0).
				pixels[y * SIZE + x] = (short) Math.min(65535, Math.round(v));
			}
		}
		return pixels;
	}

	private static void put(AttributeList list, AttributeTag tag, String... values) throws Exception {
		Attribute a = list.putNewAttribute(tag);
		for (String v : values)
			a.addValue(v);
	}

	/**
	 * Browses the folder as a user does: sets it as the folder to browse (with autobrowse on, the folder
	 * combo starts browsing itself), else presses Browse (BrowserControl.buildDICOMTreeFromFolder), on the
	 * event thread. Then waits for the browsing thread (parsing, exclusion dialog answered by TestInstall's
	 * answerer, recognition, auto-open of a lone one-location series when autoSelection) and the events it
	 * queued. Needs TestInstall.start().
	 */
	public static Hierarchy browse(File folder) throws Exception {
		// A private static field read by name: renaming it in BrowserControl breaks this.
		Field thread = BrowserControl.class.getDeclaredField("browsingThread");
		thread.setAccessible(true);
		Object before = thread.get(null);
		TestInstall.onEdt(() -> BrowserView.setFolderToBrowse(folder.getPath()));
		// Same thread object means setting the folder started no browse (autobrowse off), so
		// Browse is pressed.
		if (thread.get(null) == before)
			TestInstall.onEdt(() -> BrowserControl.buildDICOMTreeFromFolder(PeltaNex.lastPathOpen));
		((Thread) thread.get(null)).join(120000);
		// Flushes the events the browsing thread queued before it ended.
		TestInstall.onEdt(() -> { });
		return BrowserControl.dicomHierarchy;
	}

	/** The series with this description (after merging, e.g. "gre_ME") in the first study, or null. */
	public static MRSerie serie(Hierarchy hierarchy, String description) {
		MRStudy study = (MRStudy) hierarchy.getChildAt(0);
		for (int i = 0; i < study.getChildCount(); i++)
			if (((MRSerie) study.getChildAt(i)).get("serieDesc").equals(description))
				return (MRSerie) study.getChildAt(i);
		return null;
	}
}
