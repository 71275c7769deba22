/*
 * Displays one MR series as an ImageJ stack inside a Swing panel and turns mouse input into slice
 * navigation, grey-level windowing, zoom, pan and circular ROI editing. The serie constructor
 * reads the series attributes, uncompresses images into the temp directory, fills the per-slice
 * te/loc arrays, builds the stack and registers the panel, its ImagePlus and its Overlay in
 * ViewerControl's arrays at index panelRank. paintComponent derives margins and pixel size from
 * zoomFactor and magnifyFactor, draws a resized copy of the current slice, rescales the ROIs when
 * the panel size or zoom changed, and then draws the annotations. The inner listener stores a
 * dragMode on press or hover, and mouseDragged uses it to pick the action. Zoom, pan and location
 * changes reach the other panels through ViewerControl.aJPanels and the shared refPixelSize,
 * refShiftX and refShiftY, so panel 0 must be built first.
 */
package org.peltanex;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.util.Java2;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** A panel which contains MRI data and the corresponding display tools */
public class SinglePanel extends JPanel implements Serializable {

    // serie link information
    public MRSerie currentSerie = null;

    // image information
    protected Image currentImage = null;
    /**
     * Processor of currentSlice with the window bounds applied; paintComponent reassigns it on
     * every paint.
     */
    protected ImageProcessor currentIPro = null;
    /**
     * Starts as the ImagePlus over the whole stack, also kept in ViewerControl.aIPlus;
     * paintComponent replaces it with a resized single-image ImagePlus and reattaches the panel's
     * Overlay.
     */
    protected ImagePlus currentIPlus = null;
    protected int panelRank = 0; // number of the view panel
    /**
     * One-based rank, so per-slice arrays such as loc are read at currentSlice - 1.
     */
    protected int currentSlice = 1; // current image rank in the stack

    /**
     * Location in mm of the image shown; synchronizeAll compares the new slice with it before
     * overwriting it, which lets Alt-navigation add up a deltaSynchro.
     */
    protected double currentLoc; // current slice location

    protected MRImage selectedMRImage = null;
    // variables to manage roi

    Roi[] aRois = null; // table of used roi

    /**
     * repaintRois adds ROIs to the overlay only when this equals selectedLoc; resetROI sets -1,
     * which hides every ROI until it is set again.
     */
    int roiLocation = -1; // slice location of roi rank Currently displayed

    /**
     * The serie constructor counts every child image, including the ones the stack rejects for
     * their size.
     */
    int nSlices = 0; // Number of slices of the image stack

    // MRI annotation information
    String location = "";
    /**
     * Annotation strings are filled only by the serie constructor; the other constructors leave
     * them empty.
     */
    protected String tr = "";
    protected String fa = "";
    String coil = "";
    protected String description = "";
    protected String recoAs = "";
    protected String matrix = "";
    protected String seqType = "";
    protected String seqVariant = "";
    protected String seqOptions = "";
    protected String normalization = "";
    protected String modality = "";

    /**
     * Copied once when the class loads; values above 1 turn on the console traces.
     */
    static int traceMode = PeltaNex.traceMode;

    /**
     * Rows follow the order in which each echo time first appears; column 0 holds the echo time
     * and column 1 the phase value, and selectedPhase - 1 selects the row.
     */
    protected double[][] TE; // echo time and phase value for each phase
    protected double[] te;
    /**
     * Slice location per stack entry, indexed by slice rank - 1.
     */
    protected double[] loc;
    /**
     * Distinct locations in first-seen order; selectedLoc - 1 indexes it, and synchronizePanel
     * steps through neighbouring entries by index.
     */
    protected ArrayList<Double> distinctLocs = new ArrayList();
    /**
     * Distinct echo times; the constructor only traces when their count differs from nPhase.
     */
    protected ArrayList<Double> distinctPhase = new ArrayList();

    /**
     * signal[phase][roi] holds the six statistics that ResultControl.getStatsRoi returns for that
     * ROI on the slice of that phase at selectedLoc.
     */
    protected double[][][] signal;

    // table of T2* results for Anatomical ROI
    public T2stars[] T2starResults = new T2stars[PeltaNex.organs.length];
    /**
     * One slot per possible ROI; resetROI reallocates it.
     */
    public T2stars[] T2starRoiResults = new T2stars[ViewerControl
            .getNbMaxROI()]; // table of T2* results for displayed ROI
    public SirMethods[] sirResults = new SirMethods[2];
    public Curve currentCurve; // current curve being viewed, if any

    // Pixel factor and intercept for enhance the grey level
    public double pixelFactor = 1.0;
    /**
     * Overridden by the serie's mapFactor and mapIntercept when mapFactor is present; otherwise
     * the identity defaults 1.0 and 0.0 stay.
     */
    public double pixelIntercept = 0.0;

    // Grey level adjustment tools
    protected double wMin = 0.0;
    /**
     * wMin and wMax are the display window passed to setMinAndMax, shifted by wDelta; wL =
     * ceil((wMin + wMax) / 2) and wW = ceil(wMax - wMin), e.g. 0 and 255 give wL 128 and wW 255.
     */
    protected double wMax = 0.0;
    protected int wL = 0;
    protected int wW = 0;
    protected double wDelta = 0.0;

    boolean sortedByLoc = false; // true when the first two images share the same location
    boolean synchro = true; // Dynamic synchronization for this panel
    /**
     * Offset in mm that this panel keeps from the driving panel's location; synchronizePanel adds
     * it to the requested location, and drawAnnotations shows it when it is positive.
     */
    double deltaSynchro = 0.0;

    boolean doingSynchro = false; // In case of a manual synchronization
    boolean doingPanSynchro = false; // In case of a Pan synchronization
    /**
     * overSynchro and justChangedSynchro only choose which synchro icon drawSynchroButton shows.
     */
    boolean overSynchro = false; // mouse is over the synchro button
    boolean justChangedSynchro = false; // synchro has just been toggled

    // the ORIGINAL images dims
    protected int originalWidth = 0;
    /**
     * Width and height of the first image; they set the stack size, so images of another size are
     * rejected.
     */
    protected int originalHeight;
    protected double imageRatio = 1.0; // image width divided by image height
    /**
     * Image centre in mm from calculateShifting; pan adds mouse pixels times pixelSize to it.
     */
    protected double shiftX = 0.0;
    protected double shiftY = 0.0;
    /**
     * Screen-pixel offset from the reference panel, (refShiftX - shiftX) / pixelSize, subtracted
     * from the draw position.
     */
    int deltaShiftX = 0;
    int deltaShiftY = 0;

    /**
     * Millimetres per screen pixel, pixelWidth / (zoomFactor * magnifyFactor); e.g. 1.5 mm pixels
     * at zoom 2 and magnify 1 give 0.75.
     */
    double pixelSize = 1.0;
    double pixelWidth = 0.0;
    double pixelHeight = 0.0;
    /**
     * magnifyFactor is the user zoom that magnifying copies to every panel; zoomFactor fits the
     * image to the panel, or matches the reference pixel size.
     */
    double magnifyFactor = 1.0;
    double zoomFactor = 1.0;
    double scaleFactor = 1.0;
    /**
     * The old* caches start at -1, meaning unset; paintComponent compares them with the current
     * values to detect changes that require the ROIs to be rescaled.
     */
    private double oldZoomFactor = -1;
    private double oldMagnifyFactor = -1;
    private int oldPanelWidth = -1;
    private int oldPanelHeight = -1;

    // the IMAGE zoomed dims
    int leftMargin = 0;
    private int oldWidthMargin = -1;
    int topMargin = 0;
    private int oldHeightMargin = -1;

    // info about mouse actions
    protected boolean isShiftPressed = false;
    protected boolean isCtrlPressed = false;
    protected boolean isAltPressed = false;
    protected int mouseX = 0;
    protected int mouseY = 0;
    protected int mouseStartX = 0;
    protected int mouseStartY = 0;
    protected int mouseDeltaX = 0;
    protected int mouseDeltaY = 0;
    /**
     * Values set by this class: 1 navigation, 2 windowing, 3 zoom, 4 pan, 5 drag and drop. A
     * non-zero roiSelection result is stored here too, and mouseDragged reads 9 as moving the ROI
     * and higher values as resizing it.
     */
    protected int dragMode = 0; // 0 = no mode
    protected int dragHandle = -1;

    /**
     * nPhase comes from nSlices / nLoc with integer division, so 24 slices over 8 locations give
     * 3.
     */
    int nPhase; // number of phases per location
    int nLoc; // number of locations
    int selectedPhase = 1; // rank of the currently viewed phase
    int selectedLoc = 1; // rank of the currently viewed loc
    boolean repaintRoi = false; // In case of Roi to be repaint
    boolean repaintFullRoiData = false; // full roi data to be refreshed on mouse release
    protected float cur_window;
    protected float cur_level;
    protected float defaultWindow;
    protected float defaultLevel;

    // Constructor with params
    public SinglePanel(int num, int nSlices, double[][] TE, double[][][] signal) {
        this.setBackground(Color.BLACK);

        this.setBorder(BorderFactory.createMatteBorder(2, // top
                2, // right
                2, // bottom
                2, // left
                Color.GRAY)); // color

        // Keeps the given TE and signal arrays without building a stack, adding listeners or
        // registering in ViewerControl.
        panelRank = num;
        this.nSlices = nSlices;
        this.TE = TE;
        this.signal = signal;
    }

    // Constructor with params
    public SinglePanel(int num, MRSerie serie, int nSlices, double[][] TE,
            double[][][] signal) {
        this.setBackground(Color.BLACK);

        this.setBorder(BorderFactory.createMatteBorder(2, // top
                2, // right
                2, // bottom
                2, // left
                Color.GRAY)); // color

        // Fixing both the maximum and the minimum size to the ViewerView panel size keeps layout
        // managers from stretching or shrinking the panel.
        this.setMaximumSize(new Dimension(ViewerView.singlePanelWidth,
                ViewerView.singlePanelHeight));
        this.setMinimumSize(new Dimension(ViewerView.singlePanelWidth,
                ViewerView.singlePanelHeight));

        panelRank = num;
        this.nSlices = nSlices;
        this.TE = TE;
        this.signal = signal;
        currentSerie = serie;
    }

    // Constructor from a serie
    // . initialize the unmutable objets: currentSerie, TE & loc arrays
    // . get & set the unmutable MRI infos
    public SinglePanel(int num, MRSerie serie) {
        // Reads the serie attributes, uncompresses and counts the images in a first pass, then
        // opens each image in a second pass to fill te, loc, TE and the stack, and finally
        // registers the panel in ViewerControl.
        currentSerie = serie;
        this.setBackground(Color.BLACK);
        this.setBorder(BorderFactory.createMatteBorder(2, // top
                2, // right
                2, // bottom
                2, // left
                Color.GRAY)); // color

        this.setMaximumSize(new Dimension(ViewerView.singlePanelWidth,
                ViewerView.singlePanelHeight));
        this.setMinimumSize(new Dimension(ViewerView.singlePanelWidth,
                ViewerView.singlePanelHeight));

        panelRank = num;

        // unmutable MRI data
        // time values
        tr = currentSerie.getTR();
        modality = currentSerie.get("study", "modality");
        fa = currentSerie.getFA();
        coil = currentSerie.get("receivingCoil");
        recoAs = currentSerie.get("seqRecoAs");
        description = currentSerie.get("serieDesc");
        matrix = currentSerie.get("imageMatrix");
        seqType = currentSerie.get("seqType");
        seqVariant = currentSerie.get("seqVariant");
        seqOptions = currentSerie.get("seqOptions");
        normalization = currentSerie.get("normalization");
        // The casts unbox, so these attributes must be present as Double values.
        pixelWidth = (Double) currentSerie.get("serie", "pixelWidth",
                "Double");
        pixelHeight = (Double) currentSerie.get("serie", "pixelHeight",
                "Double");
        // Only the presence of mapFactor is tested; mapIntercept is read in the same branch.
        if (currentSerie.get("mapFactor") != null) {

            if (traceMode > 1) {
                System.out.println("pixelFactor ="
                        + currentSerie.get("mapFactor"));
            }
            if (traceMode > 1) {
                System.out.println("pixelIntercept ="
                        + currentSerie.get("mapIntercept"));
            }
            // from serie attributes
            pixelFactor = (Double) currentSerie.get("serie", "mapFactor",
                    "Double");
            pixelIntercept = (Double) currentSerie.get("serie", "mapIntercept",
                    "Double");
        }

        // initialize the right pane information
        if (ResultView.summaryLabel != null) {

            // Right-pane labels and curves are reset only when the result view exists already.
            ResultView.initLabels();
            ResultView.initCurve();
            ViewerControl.updateRoiData();
        } // else results not initialized for the viewer pane

        // count the slices
        nSlices = 0;

        // uncompress images in the temp directory before managing the image
        // data
        for (Enumeration imagesInSerie = currentSerie.children(); imagesInSerie
                .hasMoreElements();) {
            MRImage thisMRImage = (MRImage) imagesInSerie.nextElement();
            // Only the first child sets the registration shift, and it does so before any image is
            // opened.
            if (nSlices == 0) {
                calculateShifting(thisMRImage);
            }

            // A compressed image is uncompressed to TMP_PATH/imageUID, and on success its path and
            // flag are rewritten so that the second pass opens the uncompressed copy; on failure
            // the original path stays in place.
            if (thisMRImage.get("compressed").equals("1")) {
                String currentDicomFile = thisMRImage.get("path");
                String uncomp = PeltaNex.TMP_PATH + PeltaNex.FILE_SEPARATOR
                        + thisMRImage.get("imageUID");

                // Deleting any old copy first means the exists() check after the call only sees a
                // file written by this run.
                if (new File(uncomp).exists()) {
                    new File(uncomp).delete();
                }
                if (traceMode > 1) {
                    System.out.println("uncompress from " + currentDicomFile
                            + " with uid " + thisMRImage.get("imageUID"));
                }
                Dicom.uncompressDicomFileInTemp(currentDicomFile,
                        thisMRImage.get("imageUID"));
                if (new File(uncomp).exists()) {
                    currentDicomFile = uncomp;
                    thisMRImage.put("compressed", "0");
                    thisMRImage.put("path", uncomp);
                } else {
                    if (traceMode > 1) {
                        System.out.println("uncompress file doesn't exist");
                    }
                }
            }
            nSlices++;
        }

        // initialize the panel data arrays as well as the intermediate minMax
        // data
        double imgMax = -Float.MAX_VALUE;
        double imgMin = Float.MAX_VALUE;
        te = new double[nSlices];
        // Sized for the worst case of one echo time per image, because the number of distinct
        // phases is unknown until the loop ends.
        double[][] TEtemp = new double[nSlices][2];
        loc = new double[nSlices];
        int numSlice = 0;
        // images with a different size are not integrated
        int notIntegrated = 0;

        for (Enumeration imagesInSerie = currentSerie.children(); imagesInSerie
                .hasMoreElements();) {
            if (traceMode > 1) {
                System.out.println("image " + numSlice + "/" + nSlices);
            }
            MRImage thisMRImage = (MRImage) imagesInSerie.nextElement();

            te[numSlice] = (Double) thisMRImage.get("Image", "te", "Double");
            loc[numSlice] = (Double) thisMRImage.get("Image", "sliceLocation",
                    "Double");
            // contains uses Double.equals, so two locations match only when they are exactly
            // equal; 12.5 and 12.5000001 count as two locations.
            if (!distinctLocs.contains(loc[numSlice])) {
                distinctLocs.add(loc[numSlice]);
            }
            if (!distinctPhase.contains(te[numSlice])) {
                distinctPhase.add(te[numSlice]);
                TEtemp[distinctPhase.size() - 1][0] = te[numSlice];
                // The phase value is stored only for a positive echo time with a phase attribute;
                // otherwise the column is 0. The non-short-circuit & evaluates both sides.
                if (te[numSlice] > 0 & (thisMRImage.get("phase") != null)) {
                    TEtemp[distinctPhase.size() - 1][1] = (Double) thisMRImage
                            .get("Image", "phase", "Double");
                } else {
                    TEtemp[distinctPhase.size() - 1][1] = 0;
                }
            }
            // Opens the path, which now points to the uncompressed copy when that step succeeded.
            ImagePlus iplus = new ImagePlus(thisMRImage.get("path"));

            // min and max pixel intensities
            ImageProcessor ipro = iplus.getProcessor();
            imgMax = Math.max(imgMax, ipro.getMax());
            imgMin = Math.min(imgMin, ipro.getMin());

            // first image defines the overall settings
            if (numSlice == 0) {
                location = (thisMRImage.get("sliceLocation"));
                panelRank = num;

                if (traceMode > 1) {
                    System.out.println("min=" + ipro.getMin() + ", max="
                            + ipro.getMax());
                }

                // determine the optimal wL/wW values for the dataset
                panelRank = num;
                // For MR the window spans the full data range of the first image, e.g. min 0 and
                // max 1001 give wL = ceil(500.5) = 501 and wW = 1001; other modalities take wl/ww
                // from the image attributes.
                if (modality.contains("MR")) {
                    ipro.resetMinAndMax();
                    wMin = ipro.getMin();
                    wMax = ipro.getMax();
                    wL = (int) Math.ceil((wMin + wMax) / 2.0);
                    wW = (int) Math.ceil(wMax - wMin);
                } else {
                    wL = (Integer) thisMRImage.get("image", "wl", "int");
                    wW = (Integer) thisMRImage.get("image", "ww", "int");
                    // wW / 2 is integer division, so wL 40 and wW 401 give wMin -160 and wMax 240.
                    wMin = Math.ceil(wL - (wW / 2));
                    wMax = Math.ceil(wL + (wW / 2));
                }
                if (traceMode > 1) {
                    System.out.println("init wMin=" + wMin + ", wMax=" + wMax);
                }

                // initialize the imagestacks with the first MRImage
                Image ima = iplus.getImage();
                // The first image's size becomes the stack size for the whole series.
                originalHeight = ima.getHeight(null);
                originalWidth = ima.getWidth(null);

                // calculate image ratio
                imageRatio = (double) originalWidth / (double) originalHeight;

                // Only a zero width gives a ratio of 0 here; the fallback keeps later divisions by
                // the ratio defined.
                if (imageRatio == 0) {
                    imageRatio = 1.0;
                }

                // Create the imagestack with the original image dimensions and
                // it will adjust only during painting
                ViewerControl.aIStacks[num] = new ImageStack(originalWidth,
                        originalHeight);

                // All panels are synchronized in terms of pixel size
                // 1st case: panelRank == 0, I define the zoom according to
                // panelWidth, panelHeight and imageRatio and calculate
                // pixelSize
                // And I use current shiftX and shiftY as refs
                // 2nd case: I must calculate the zoomFactor from the refPixelSize
                if (panelRank == 0) {
                    // Calculation of the Image Zoom factor
                    if (imageRatio > ViewerView.singlePanelRatio) {
                        // Fits the limiting side to the panel: a 512x256 image (ratio 2) in a
                        // 400x400 panel (ratio 1) is width-bound, zoom = 400/512 = 0.78125, and
                        // with 0.78125 mm pixels pixelSize becomes 1.0 mm per screen pixel.
                        zoomFactor = (double) ViewerView.singlePanelWidth
                                / (double) originalWidth;
                    } else {
                        zoomFactor = (double) ViewerView.singlePanelHeight
                                / (double) originalHeight;
                    }

                    pixelSize = pixelWidth / zoomFactor;
                    // Panel 0 publishes its pixel size and centre as the references that the other
                    // panels align to.
                    ViewerControl.refPixelSize = pixelSize;
                    ViewerControl.refShiftX = shiftX;
                    ViewerControl.refShiftY = shiftY;
                    deltaShiftX = 0;
                    deltaShiftY = 0;
                } else {
                    if (ViewerControl.refPixelSize > 0) {
                        // Picks the zoom that gives this panel the same mm-per-pixel as the
                        // reference: pixelWidth 1.5 and refPixelSize 1.0 give zoom 1.5, and a
                        // shift of 4 mm against a reference of 10 mm gives deltaShiftX = 6 pixels.
                        zoomFactor = pixelWidth / ViewerControl.refPixelSize;
                        pixelSize = pixelWidth / zoomFactor;
                        deltaShiftX = (int) ((ViewerControl.refShiftX - shiftX) / pixelSize);
                        deltaShiftY = (int) ((ViewerControl.refShiftY - shiftY) / pixelSize);
                    } else if (traceMode > 1) {
                        System.out.println("panel " + panelRank
                                + " error, no refPixelSize");
                    }
                }

                if (traceMode > 1) {
                    System.out.println("panel " + panelRank
                            + " zoomFactor=" + zoomFactor + " originalWidth="
                            + originalWidth + " originalHeight="
                            + originalHeight + " pixelWidth=" + pixelWidth
                            + " imageRatio=" + imageRatio
                            + " ViewerView.singlePanelWidth="
                            + ViewerView.singlePanelWidth
                            + " ViewerView.singlePanelHeight="
                            + ViewerView.singlePanelHeight
                            + " ViewerView.singlePanelRatio="
                            + ViewerView.singlePanelRatio);
                }
            }

            // adding the slice
            try {
                // addSlice throws for an image of another size; te and loc already hold its
                // values, so their indices follow the serie's children and not the stack's slices.
                ViewerControl.aIStacks[num].addSlice(ipro);
            } catch (IllegalArgumentException e) {
                // image with a wrong size
                notIntegrated++;
            }

            numSlice++;
        }

        if (notIntegrated == 1) {
            PeltaNex.setHelpLabel("Error",
                    "One image with different size was not integrated");
        }
        if (notIntegrated > 1) {
            PeltaNex.setHelpLabel("Error", notIntegrated
                    + " images with different size were not integrated");
        }
        // testing if loc are repeated
        if (nSlices > 1) {
            // Compares the first two locations only.
            sortedByLoc = (loc[0] == loc[1]);
        }

        if (nSlices > 0) {
            nLoc = distinctLocs.size();
            // A mismatch with distinctPhase only produces a trace; nPhase stays the integer
            // quotient.
            nPhase = nSlices / nLoc;
            if (traceMode > 1) {
                System.out.println("nLoc=" + nLoc + " nPhase=" + nPhase);
            }
            if (nPhase != distinctPhase.size()) {
                if (traceMode > 1) {
                    System.out
                            .println("Nb of distinctPhase is not equl to nPhase");
                }
            }
            // phase values rearranged in a double table
            TE = new double[nPhase][2];
            // 6 statistics per roi, for each phase of the roi location
            signal = new double[nPhase][ViewerControl.getNbMaxROI()][6];
            // Copies the first nPhase rows of TEtemp, in first-seen order of the echo times.
            System.arraycopy(TEtemp, 0, TE, 0, nPhase);
            if (traceMode > 1) {
                System.out.println("TE.length=" + TE.length);
            }
        }

        // An empty serie leaves loc with length 0, so this access throws
        // ArrayIndexOutOfBoundsException.
        currentLoc = loc[0];

        aRois = new Roi[ViewerControl.getNbMaxROI()];

        // set the overall ImagePlus based on the imagestack
        ViewerControl.aIPlus[panelRank] = new ImagePlus("Stack " + num,
                ViewerControl.aIStacks[num]);
        currentIPlus = ViewerControl.aIPlus[panelRank];

        // add listener to the panel for the roi process
        SinglePanelListener spListener = new SinglePanelListener();
        this.addMouseListener(spListener);
        this.addMouseMotionListener(spListener);
        this.addMouseWheelListener(spListener);

        // From here on, other panels and ViewerControl reach this panel through
        // aJPanels[panelRank].
        ViewerControl.aJPanels[panelRank] = this;
        ViewerControl.aOverlays[panelRank] = new Overlay();
        currentIPlus.setOverlay(ViewerControl.aOverlays[panelRank]);
        ViewerControl.aChecks[panelRank] = true;

    } // end of constructor

    /**
     * With automatic registration off, every panel gets a zero shift and images line up at their
     * centres. Otherwise the shift is the slice position plus half the image extent, e.g. sliceX
     * -200 with 512 columns of 0.78125 mm gives -200 + 200 = 0. A null argument makes it use the
     * serie's first child.
     */
    public void calculateShifting(MRImage thisMRImage) {
        // Calculate the Shifting
        if (PeltaNex.automaticXYRegistration == 0) {
            shiftX = 0;
            shiftY = 0;
        } else {
            if (thisMRImage == null) {
                Enumeration imagesInSerie = currentSerie.children();
                thisMRImage = (MRImage) imagesInSerie.nextElement();
            }
            shiftX = (Double) thisMRImage.get("image", "sliceX", "double");
            shiftY = (Double) thisMRImage.get("image", "sliceY", "double");
            // shift of the image center
            shiftX = shiftX
                    + (Double) currentSerie.get("serie", "imageCols", "double")
                    * (Double) currentSerie.get("serie", "pixelWidth", "double")
                    / 2.0;
            shiftY = shiftY
                    + (Double) currentSerie.get("serie", "imageRows",
                            "double")
                    * (Double) currentSerie.get("serie", "pixelHeight",
                            "double") / 2.0;
        }
    }

    /**
     * Drawn only with several panels and several locations. While hovering, the icon shows the
     * state a click would produce, unless the synchro was just toggled. The icon at (10,40) with
     * size 25 matches the hit box that mouseMoved and mouseReleased test.
     */
    public void drawSynchroButton(Graphics g) {
        // ***************************************************************************************************************
        // synchro button
        // ***************************************************************************************************************
        if (ViewerControl.aJPanels.length > 1 & nLoc > 1) {
            Image ima = null;
            if (doingSynchro) {
                ima = PeltaNex.linkingIcon.getImage();
            } else if (synchro & overSynchro & !justChangedSynchro) {
                ima = PeltaNex.unlinkedIcon.getImage();
            } else {
                if (synchro) {
                    ima = PeltaNex.linkedIcon.getImage();
                } else {
                    if (!synchro & overSynchro & !justChangedSynchro) {
                        ima = PeltaNex.linkedIcon.getImage();
                    } else {
                        ima = PeltaNex.unlinkedIcon.getImage();
                    }
                }
            }
            g.drawImage(ima, 10, 40, 25, 25, this);
        }
    }

    /**
     * Left-column text sits at fixed offsets from the top and bottom, and right-column text is
     * right-aligned by measuring each string plus a 10-pixel margin.
     */
    public void drawAnnotations(Graphics g) {
        // ***************************************************************************************************************
        // drawing annotations
        // ***************************************************************************************************************
        int panelHeight = getHeight();
        int panelWidth = getWidth();
        g.setColor(Color.ORANGE);

        Java2.setAntialiasedText(g, true);
        g.setFont(PeltaNex.BOLD_FONT);
        FontMetrics metrics = g.getFontMetrics();
        int th = metrics.getHeight();
        int tw = metrics.stringWidth(""); // initialization

        // The location and phase ranks are shown only when the series varies along both
        // dimensions.
        if (nLoc > 1 & nPhase > 1) {
            g.drawString("ima: " + (currentSlice) + " / " + nSlices + " (loc: "
                    + selectedLoc + "/" + nLoc + ", phase: " + selectedPhase
                    + "/" + nPhase + ")", 10, 18);
        } else {
            g.drawString("ima: " + (currentSlice) + " / " + nSlices, 10, 18);
        }

        // Location display
        if (synchro & deltaSynchro > 0) {
            g.drawString(
                    "Loc = " + location + " mm (shift = "
                    + Tools.round(deltaSynchro, 1) + " mm)", 10, 33);
        } else {
            g.drawString("Loc = " + location + " mm", 10, 33);
        }

        // Sequence Parameters for MR images
        if (modality.contains("MR")) {
            String tr = "TR = " + this.tr + " msec";
            g.drawString(tr, 10, panelHeight - 80);
            if (traceMode > 1) {
                System.out.println("TE.length=" + TE.length);
            }
            if (traceMode > 1) {
                System.out.println("selectedPhase=" + selectedPhase);
            }
            if (traceMode > 1) {
                System.out.println("TE[0][0]=" + TE[0][0]);
            }
            if (traceMode > 1) {
                System.out.println("TE[0][1]=" + TE[0][1]);
            }
            // selectedPhase must be between 1 and TE.length; TE row 0 is also read by the traces
            // above.
            String te = "TE = " + TE[selectedPhase - 1][0] + " msec (phases = "
                    + PeltaNex.round(TE[selectedPhase - 1][1], 2) + ")";
            g.drawString(te, 10, panelHeight - 65);
            // Character 176 is the Latin-1 degree sign.
            String fa = "FA = " + this.fa + " " + (char) 176;
            g.drawString(fa, 10, panelHeight - 50);
            String coil = "Coils = " + this.coil;
            g.drawString(coil, 10, panelHeight - 35);
            String matrix = "Matrix = " + this.matrix;
            g.drawString(matrix, 10, panelHeight - 20);
        }

        tw = metrics.stringWidth(description) + 10;
        g.drawString(description, panelWidth - tw, 18);
        tw = metrics.stringWidth(recoAs) + 10;
        g.drawString(recoAs, panelWidth - tw, 33);

        if (traceMode > 1) {
            System.out.println("zoom= " + magnifyFactor + "*" + zoomFactor);
        }
        // Shows the total scale, e.g. magnify 1.28 times zoom 0.78125 gives 100 %.
        String zf = "zoom = "
                + Math.round(magnifyFactor * zoomFactor * 100.0) + " %";
        tw = metrics.stringWidth(zf) + 10;
        g.drawString(zf, panelWidth - tw, panelHeight - 35);

        String wString = "WL = " + wL + " WW = " + wW;
        tw = metrics.stringWidth(wString) + 10;
        g.drawString(wString, panelWidth - tw, panelHeight - 20);

        // Display coil used
        // ************************************************************************************************************************

        g.setFont(PeltaNex.BOLD_FONT);
        // The coil banner appears only for the "Iron & fat" protocol on images whose
        // reconstruction name does not contain "map", and its colour depends on the coil.
        if (PeltaNex.currentProtocol.equalsIgnoreCase("Iron & fat")
                && !recoAs.toLowerCase().contains("map")) {
            String text = "";
            Color textColor = Color.BLACK;
            if (coil.equals("Body")) {
                g.setColor(Color.GREEN);
                text = "BODY COIL";
            } else if (coil.equals("Surface")) {
                g.setColor(Color.ORANGE);
                text = "SURFACE COIL: NO SIR RESULTS";
            } else {
                g.setColor(Color.RED);
                text = "ERROR: UNKNOWN COIL";
                textColor = Color.WHITE;
            }
            tw = metrics.stringWidth(text) + 20;
            // The filled box is 10 pixels wider on the left than the text start, so the text sits
            // inside it with padding.
            g.fillRect(panelWidth / 2 - tw / 2 - 10, 10, tw, 24);
            g.setColor(textColor);
            g.drawString(text, panelWidth / 2 - tw / 2, 25);
        }

        // selected image logo display
        g.drawImage(PeltaNex.SELECTED, panelWidth - 26, panelHeight - 26, 16,
                16, null);

    }

    /**
     * This method is called each time the panel has to be drawn: it draws the
     * current image, the rois, the annotations and the synchro button.
     */
    public void paintComponent(Graphics g) {

        // Every paint recomputes the geometry, redraws the resized current slice, rescales ROIs if
        // the size or zoom changed, and then draws annotations, the synchro button and the overlay
        // ROIs in that order.
        super.paintComponent(g);

        // x and y are the exact size of the available space inside the panel
        int panelHeight = getHeight();
        int panelWidth = getWidth();
        double panelRatio = (double) panelWidth / (double) panelHeight;
        // Both branches centre the scaled image: a 400-pixel panel with 512 * 0.78125 * 1.0 = 400
        // gives leftMargin 0, and magnify 1.5 gives (400 - 600) / 2 = -100, so the image overflows
        // and is cropped.
        if (imageRatio > panelRatio) {
            // x is the limiting factor: the margins are on the top and bottom
            // of the panel
            leftMargin = (int) Math.floor((panelWidth - originalWidth
                    * zoomFactor * magnifyFactor) / 2.0);
            topMargin = (int) Math.floor((panelHeight - originalHeight
                    * zoomFactor * magnifyFactor) / 2.0);
        } else {
            // y is the limiting factor: the margins are on the left and right
            // of the panel
            leftMargin = (int) Math.floor((panelWidth - originalWidth
                    * zoomFactor * magnifyFactor) / 2.0);
            topMargin = (int) Math.floor((panelHeight - originalHeight
                    * zoomFactor * magnifyFactor) / 2.0);
        }
        // Written to refPixelSize on every paint, so the panel painted last sets the shared
        // reference.
        pixelSize = pixelWidth / (zoomFactor * magnifyFactor);

        ViewerControl.refPixelSize = pixelSize;
        // Recomputed from the shared refShiftX, so a pan that changes shiftX moves the image at
        // the next paint.
        deltaShiftX = (int) ((ViewerControl.refShiftX - shiftX) / pixelSize);
        deltaShiftY = (int) ((ViewerControl.refShiftY - shiftY) / pixelSize);

        currentIPlus.setSlice(currentSlice);

        // Read from the stack rather than currentIPlus, because currentIPlus is replaced by a
        // resized copy below.
        currentIPro = ViewerControl.aIStacks[panelRank]
                .getProcessor(currentSlice);

        // Carries the window bounds, with the wDelta offset, into the shown range before resizing.
        currentIPro.setMinAndMax(wMin + wDelta, wMax + wDelta);
        ViewerControl.aIStacks[panelRank].update(currentIPro);

        // adapt display to original size and then resize
        currentIPro.setInterpolationMethod(ImageProcessor.BILINEAR);

        // Bilinear resize with averaging when shrinking; the target size is truncated to whole
        // pixels.
        ImageProcessor iProTemp = currentIPro.resize((int) (originalWidth
                * zoomFactor * magnifyFactor), (int) (originalHeight
                * zoomFactor * magnifyFactor), true);
        // The overlay is reattached to the new ImagePlus so that the overlay loop below and
        // roiSelection still find the panel's ROIs.
        currentIPlus = new ImagePlus("temp", iProTemp);
        currentIPlus.setOverlay(ViewerControl.aOverlays[panelRank]);
        // then draw image
        Image ima = currentIPlus.getImage();

        int imaHeight = ima.getHeight(null);
        int imaWidth = ima.getWidth(null);

        g.drawImage(ima, leftMargin - deltaShiftX, topMargin - deltaShiftY,
                imaWidth, imaHeight, this);

        boolean redrawRoi = false;
        int deltaX = 0;
        int deltaY = 0;
        // The first paint seeds the size and margin caches, so a later resize produces a real
        // delta.
        if (oldPanelWidth == -1) {
            oldPanelWidth = panelWidth;
        }
        if (oldPanelHeight == -1) {
            oldPanelHeight = panelHeight;
        }
        if (oldWidthMargin == -1) {
            oldWidthMargin = leftMargin;
        }
        if (oldHeightMargin == -1) {
            oldHeightMargin = topMargin;
        }
        // small verification code
        if (panelHeight != oldPanelHeight | panelWidth != oldPanelWidth
                | magnifyFactor != oldMagnifyFactor) {
            redrawRoi = true;
            // we compare the old margins from the new margins
            deltaX = leftMargin - oldWidthMargin;
            deltaY = topMargin - oldHeightMargin;
            oldPanelWidth = panelWidth;
            oldPanelHeight = panelHeight;
            oldWidthMargin = leftMargin;
            oldHeightMargin = topMargin;
        }
        double coeff = 1.0;
        if (oldZoomFactor == -1) {
            oldZoomFactor = zoomFactor;
        } else if (zoomFactor != oldZoomFactor) {
            // we compare the old zoomFactor from the new zoomFactor
            redrawRoi = true;
            // The two ratios multiply: zoom unchanged and magnify going from 1.0 to 1.5 give coeff
            // 1.5, which scales the diameters and the distances from the margin.
            coeff = zoomFactor / oldZoomFactor;
            oldZoomFactor = zoomFactor;
        }
        if (oldMagnifyFactor == -1) {
            oldMagnifyFactor = magnifyFactor;
        } else if (magnifyFactor != oldMagnifyFactor) {
            redrawRoi = true;
            coeff = coeff * magnifyFactor / oldMagnifyFactor;
            oldMagnifyFactor = magnifyFactor;
        }

        if (redrawRoi) {
            // The ROIs are rebuilt as new objects, so the overlay must be refilled afterwards.
            // repaintRois schedules one more paint, which finds the caches matching and does not
            // rescale again.
            applyChangesToPanelRois((double) deltaX, (double) deltaY, coeff, 0);
            // recalculates the roi coordinates with the new panelwidth and
            // panelheight
            repaintRois(panelRank);
        } else if (repaintRoi) {
            // Set after a location change so that the overlay shows or hides ROIs depending on
            // roiLocation; clearing it stops a repaint loop.
            repaintRois(panelRank);
            repaintRoi = false;
        }

        drawAnnotations(g);
        drawSynchroButton(g);

        // Plot the rois of the overlay
        if ((currentIPlus != null) && (currentIPlus.getOverlay() != null)) {
            // Draws every ROI of the overlay on the panel's Graphics.
            for (int i = 0; i < currentIPlus.getOverlay().size(); i++) {
                Roi roi = currentIPlus.getOverlay().get(i);
                if (roi != null) {
                    roi.draw(g);
                }
            }
        }

    }

    // Removes all rois and their results, then repaints
    void resetROI() {
        // Reallocating rather than clearing drops every ROI, signal and fit result at once;
        // roiLocation -1 keeps the overlay empty.
        roiLocation = -1;
        aRois = new Roi[ViewerControl.getNbMaxROI()];
        signal = new double[nPhase][ViewerControl.getNbMaxROI()][6];
        T2starResults = new T2stars[PeltaNex.organs.length];
        T2starRoiResults = new T2stars[ViewerControl.getNbMaxROI()];
        sirResults = new SirMethods[2];
        currentCurve = null;

        repaint();
    }

    // Window level adjustment with mouse drag
    public void windowing(int deltaX, int deltaY) {
        // A horizontal drag moves both bounds, changing the level. A vertical drag moves them
        // apart or together, changing the width: wMin 0 and wMax 100 with deltaX 5 and deltaY 10
        // give -5 and 115, so wL 55 and wW 120.
        wMin = wMin + deltaX;
        wMax = wMax + deltaX;
        wMin = wMin - deltaY;
        wMax = wMax + deltaY;
        wL = (int) Math.ceil((wMin + wMax) / 2.0);
        wW = (int) Math.ceil(wMax - wMin);
        ImageProcessor ip = ViewerControl.aIStacks[panelRank]
                .getProcessor(currentSlice);
        // Applied now so that the current image reflects the change before paintComponent applies
        // the same bounds again.
        ip.setMinAndMax(wMin + wDelta, wMax + wDelta);

        ViewerControl.aIStacks[panelRank].update(ip);
        currentIPlus.updateImage();
        ViewerControl.aJPanels[panelRank].validate();
        ViewerControl.aJPanels[panelRank].repaint();
    }

    // Magnifying all panels with mouse wheel or middle button drag
    public void magnifying(int deltaY) {
        // Each unit of deltaY changes magnify by 0.01, and a positive deltaY reduces it. The floor
        // keeps magnify * zoom at 1 or more, so with zoom 0.78125 the first call raises magnify
        // from 1.0 to at least 1.28. The result is copied to every panel, clamped against this
        // panel's zoom only.
        double variation = -deltaY / 100.0;
        magnifyFactor += variation;
        if (magnifyFactor * zoomFactor < 1) {
            magnifyFactor = 1 / zoomFactor;
        }
        double currentMagnifyFactor = magnifyFactor;
        for (int i = 0; i < ViewerControl.aJPanels.length; i++) {
            ViewerControl.aJPanels[i].magnifyFactor = currentMagnifyFactor;
            ViewerControl.aJPanels[i].repaint();
        }
    }

    // Pans all panels, or only this one when Alt is pressed
    public void pan(int deltaX, int deltaY) {

        // The listener's deltaY is positive for an upward move; negating it makes shiftY grow on a
        // downward drag.
        deltaY = -deltaY;

        if (!isAltPressed) { // pan for all panels

            for (int i = 0; i < ViewerControl.aJPanels.length; i++) {
                // This panel's pixelSize converts the mouse move for every panel. A 10-pixel drag
                // right at 1 mm per pixel adds 10 mm to shiftX, deltaShiftX falls by 10, and the
                // image is drawn 10 pixels further right. The ROIs stay at their screen position,
                // so their signals are recomputed over the image that moved under them.
                ViewerControl.aJPanels[i].shiftX += deltaX * pixelSize;
                ViewerControl.aJPanels[i].shiftY += deltaY * pixelSize;
                ViewerControl.aJPanels[i].repaint();
                // this default parameters means that Roi are redrawn
                ViewerControl.aJPanels[i].recalculatePanelRois(-1);
            }

        } else { // pan for unique panel
            shiftX += deltaX * pixelSize;
            shiftY += deltaY * pixelSize;
            repaint();
            // this default parameters means that Roi are redrawn
            recalculatePanelRois(-1);
        }

    }

    // calculates in which direction the mouse has changed and change the
    // selectedRank or selectedPhase accordingly
    public void navigation(int deltaX, int deltaY) {

        // The accumulators start at 0 on each press and keep remainders between events, so slow
        // drags still add up to a step.
        mouseDeltaY -= deltaY;
        mouseDeltaX += deltaX;
        if (traceMode > 1) {
            System.out.println("nLoc=" + nLoc + ", nPhase=" + nPhase
                    + ", deltaY:" + deltaY + ", mouseDeltaY=" + mouseDeltaY
                    + ", currentSlice:" + currentSlice);
        }
        if (nLoc == 1 | nPhase == 1) {
            // need to change one image after another
            int delta = Math.round(400 / nSlices);
            if (delta > 30) {
                delta = 30;
            } else if (delta == 0) {
                delta = 1;
            }
            // Integer division truncates toward zero and % keeps the rest, so -25 with a step of
            // 20 moves one slice and leaves -5 for the next event.
            int deltaSlices = (int) Math.floor(mouseDeltaY / delta);
            mouseDeltaY = mouseDeltaY % delta;
            if (deltaSlices != 0) {
                currentSlice += deltaSlices;
                // A step that would leave 1..nSlices is clamped, and in that case selectedPhase or
                // selectedLoc and the other panels are not updated.
                if (currentSlice > nSlices) {
                    currentSlice = nSlices;
                } else if (currentSlice < 1) {
                    currentSlice = 1;
                } else {
                    // With a single dimension the slice rank is also the phase rank, or the
                    // location rank.
                    if (nPhase > 1) {
                        selectedPhase = currentSlice;
                    } else {
                        selectedLoc = currentSlice;
                    }
                    synchronizeAll();
                }
            }
        } else { // need to change one loc to another

            // first vertical navigation -----------------------------------
            int deltaMinY = Math.round(400 / nLoc);
            if (deltaMinY > 30) {
                deltaMinY = 30;
            } else if (deltaMinY == 0) {
                deltaMinY = 1;
            }
            // Local count of location steps; the deltaSynchro field stays untouched here.
            int deltaLoc = (int) Math.floor(mouseDeltaY / deltaMinY);
            mouseDeltaY = mouseDeltaY % deltaMinY;
            if (deltaLoc != 0) {
                selectedLoc += deltaLoc;
                if (selectedLoc > nLoc) {
                    selectedLoc = nLoc;
                } else if (selectedLoc < 1) {
                    selectedLoc = 1;
                } else {
                    // The slice is looked up from the location and phase ranks rather than
                    // computed, because the stack order depends on how the serie's images were
                    // ordered.
                    currentSlice = ViewerControl.findSlice(panelRank, selectedLoc,
                            selectedPhase);
                    synchronizeAll();
                }
            }

            // then horizontal navigation ----------------------------------
            int deltaMinX = Math.round(800 / nPhase);
            if (deltaMinX > 30) {
                deltaMinX = 30;
            } else if (deltaMinX == 0) {
                deltaMinX = 1;
            }
            int deltaPhase = (int) Math.floor(mouseDeltaX / deltaMinX);
            mouseDeltaX = mouseDeltaX % deltaMinX;
            if (deltaPhase != 0) {
                selectedPhase += deltaPhase;
                if (selectedPhase > nPhase) {
                    selectedPhase = nPhase;
                } else if (selectedPhase < 1) {
                    selectedPhase = 1;
                } else {
                    currentSlice = ViewerControl.findSlice(panelRank, selectedLoc,
                            selectedPhase);
                    currentIPlus.updateImage();
                    ViewerControl.aJPanels[panelRank].repaint();
                }
            }

        }

        if (traceMode > 1) {
            System.out.println("navigation: selectedLoc=" + selectedLoc
                    + ", selectedPhase=" + selectedPhase
                    + ", then currentSlice=" + currentSlice);
        }

        // Formats the numeric location for the annotation; selectedLoc is within 1..nLoc after the
        // clamps above.
        location = String.valueOf(distinctLocs.get(selectedLoc - 1));
        if (traceMode > 1) {
            System.out.println("location: " + location);
        }

        ViewerControl.updateRoiData();

    }

    /**
     * With one or two panels, both take the new state, and the other panel's offset becomes its
     * location minus this one, e.g. 30 mm against 20 mm gives 10. With more panels only this panel
     * flips, and when it turns on, each panel that is already synchronized gets its offset against
     * this panel.
     */
    void toggleSynchronize() {
        deltaSynchro = 0.0;
        justChangedSynchro = true; // to display the not linked button
        boolean newSynchro = !synchro;

        if (ViewerControl.aJPanels.length < 3) { // special case with only two
            // panels
            for (int i = 0; i < ViewerControl.aJPanels.length; i++) {
                ViewerControl.aJPanels[i].synchro = newSynchro;
                if (newSynchro & (i != panelRank)) {// this panel doesn't need
                    // to be calculated
                    ViewerControl.aJPanels[i].deltaSynchro = ViewerControl.aJPanels[i].currentLoc
                            - currentLoc;
                } else {
                    ViewerControl.aJPanels[i].deltaSynchro = 0.0;
                }
                ViewerControl.aJPanels[i].repaint();
            }
        } else { // common case with more than two panels
            synchro = newSynchro;
            repaint();
            if (newSynchro) { // if it's to synchronize
                for (int i = 0; i < ViewerControl.aJPanels.length; i++) {
                    if (i != panelRank & ViewerControl.aJPanels[i].synchro) {// only
                        // synchronized panels can be changed
                        ViewerControl.aJPanels[i].deltaSynchro = ViewerControl.aJPanels[i].currentLoc
                                - currentLoc;
                    }
                }
            }
        }
    }

    // Propagates the current location to the synchronized panels, or updates
    // deltaSynchro when Alt is pressed
    private void synchronizeAll() {

        currentIPlus.updateImage();
        repaintRoi = true;
        repaint();

        // first system with synchro value recalculated
        if (synchro & !isAltPressed) {
            // Removing this panel's own offset gives the shared reference, and each target adds
            // its own offset back: at 40 mm with deltaSynchro 10, the others are sent 30.
            double locSynchro = loc[currentSlice - 1] - deltaSynchro;
            if (traceMode > 1) {
                System.out.println("panel " + panelRank
                        + " synchro with locSynchro=" + locSynchro + "("
                        + loc[currentSlice - 1] + "-" + deltaSynchro + ")");
            }
            for (int i = 0; i < ViewerControl.aJPanels.length; i++) {
                if (i != panelRank & ViewerControl.aJPanels[i].synchro) {// only
                    // synchronized panels can be changed
                    ViewerControl.aJPanels[i].synchronizePanel(locSynchro);
                }
            }

            // 2nd system = just change deltaSynchro without linking panel
        } else if (synchro & isAltPressed) {
            if (traceMode > 1) {
                System.out.println("before deltaSynchro=" + deltaSynchro);
            }

            // With Alt held, the other panels stay still and the offset grows by the distance
            // moved: going from 40 to 45 mm adds 5.
            deltaSynchro = deltaSynchro + (loc[currentSlice - 1] - currentLoc);
            if (traceMode > 1) {
                System.out.println("after deltaSynchro=" + deltaSynchro);
            }
        }
        currentLoc = loc[currentSlice - 1];
    }

    // toLoc doesn't take into account deltaSynchro
    private void synchronizePanel(double toLoc) {
        // Walks from the current location toward whichever neighbour is closer to the target, and
        // stops when the next one is not closer. Equal neighbour gaps mean no move. With
        // distinctLocs 0, 5, 10, 15, rank 2 and target 13, the gaps 8, lower 13 and upper 3 lead
        // upward to rank 3 (gap 3) and then rank 4 (gap 2), where the end of the list stops the
        // walk at 15.
        boolean found = false;
        if (synchro) {
            toLoc += deltaSynchro; // change the toLoc to the synchro value with
            // shift
            double initLoc = toLoc;
            double lowerGap = 0.0;
            double upperGap = 0.0;
            double gap = 0.0;
            int previousLoc = selectedLoc;
            gap = Math.abs(toLoc - distinctLocs.get(selectedLoc - 1)); // initialize
            // with actual
            // gap
            if (selectedLoc > 1) {
                lowerGap = Math.abs(toLoc - distinctLocs.get(selectedLoc - 2));
            } else {
                lowerGap = gap; // initialize lowerGap with actual gap
            }
            if (selectedLoc < nLoc) {
                upperGap = Math.abs(toLoc - distinctLocs.get(selectedLoc));
            } else {
                upperGap = gap; // initialize upperGap with actual gap
            }
            if (traceMode > 1) {
                System.out.println("panel " + panelRank + ": currentSlice="
                        + currentSlice + ", current loc="
                        + loc[currentSlice - 1] + " try to synchro to=" + loc
                        + "(" + initLoc + "+" + deltaSynchro + ")");
            }
            if (lowerGap < upperGap) { // ======================== test lower
                // slice
                if (traceMode > 1) {
                    System.out.println("I prefer the lowerGap (" + lowerGap
                            + ") to the upperGap (" + upperGap + ")");
                }
                while (lowerGap < gap) {
                    if (traceMode > 1) {
                        System.out.println("I prefer the lowerGap (" + lowerGap
                                + ") to the gap (" + gap + ")");
                    }
                    gap = lowerGap;
                    selectedLoc--;
                    if (selectedLoc > 1) {
                        lowerGap = Math.abs(toLoc
                                - distinctLocs.get(selectedLoc - 2));
                    } else {
                        lowerGap = gap; // to end the while
                    }
                }
            } else if (upperGap < lowerGap) { // ================ test upper
                // slice
                if (traceMode > 1) {
                    System.out.println("I prefer the upperGap (" + upperGap
                            + ") to the lowerGap (" + lowerGap + ")");
                }
                while (upperGap < gap) {
                    if (traceMode > 1) {
                        System.out.println("I prefer the upperGap (" + upperGap
                                + ") to the gap (" + gap + ")");
                    }
                    gap = upperGap;
                    selectedLoc++;
                    if (selectedLoc < nLoc) {
                        upperGap = Math.abs(toLoc - distinctLocs.get(
                                selectedLoc));
                    } else {
                        upperGap = gap; // to end the while
                    }
                }
            }
            // slice has indeed changed
            found = previousLoc != selectedLoc;
        }
        // Only an actual change of location updates the slice, the annotation text and the
        // overlay; the phase is kept.
        if (found) {
            currentSlice = ViewerControl.findSlice(panelRank, selectedLoc,
                    selectedPhase);
            currentLoc = loc[currentSlice - 1];
            location = String.valueOf(distinctLocs.get(selectedLoc - 1));
            currentIPlus.updateImage();
            repaintRoi = true;
            repaint();
        }
        if (traceMode > 1) {
            System.out
                    .println("panel " + panelRank + ": found=" + found
                    + ", selectedLoc=" + selectedLoc
                    + ", selectedPhase=" + selectedPhase
                    + ", currentSlice=" + currentSlice
                    + ", current loc=" + loc[currentSlice - 1]);
        }
    }

    // Moves a selected Roi
    private void moveSelectedRoi(int x, int y) {
        ViewerControl.roiChanged = true;

        // The selected slot must hold a CircleRoi.
        CircleRoi c = (CircleRoi) ViewerControl.aJPanels[panelRank].aRois[ViewerControl.selectedRoi];
        if (isShiftPressed) {
            // Mode 1 adds the pointer-to-ROI offset to every centre, so the selected ROI lands on
            // the pointer and the others move by the same amount.
            applyChangesToPanelRois(x - c.getX(), y - c.getY(), 1.0, 1);
            repaintRois(panelRank);
        } else if (isAltPressed) {
            // move the roi on the current panel only
            ViewerControl.aJPanels[panelRank].aRois[ViewerControl.selectedRoi] = new CircleRoi(
                    x, // x
                    y, // y
                    c.getDiameter(), // diameter
                    c.getRank(), // rank
                    c.getCurrentFont(),
                    c.getOrder());
            repaintRois(panelRank);
            recalculatePanelRois(ViewerControl.getSelectedRoi());
        } else {
            if (traceMode > 1) {
                System.out.println("move selected ROI:  shiftX=" + shiftX
                        + ", shiftY=" + shiftY
                        + ", zoomFactor=" + zoomFactor
                        + ", c.getDiameter()="
                        + c.getDiameter());
            }
            // Without a modifier the new centre and diameter are applied to the same ROI on every
            // panel, using this panel's zoomFactor.
            ViewerControl.applyRoiChangesToAllPanels(
                    ViewerControl.selectedRoi, (double) x, (double) y,
                    c.getDiameter(), zoomFactor);
        }
        // false skips the repaint; the flag leaves the full refresh to mouseReleased.
        ViewerControl.updateRoiData(false);
        repaintFullRoiData = true;
    }

    public void applyChangesToPanelRois(Double deltaX, Double deltaY,
            double coeff, int mode) {
        // this method recalculates all the panel rois
        // diameter is modified by coeff
        // centers are modified according to mode, deltaX and deltaY
        // if deltaX or deltaY is null, centers are not modified
        // mode=0: x and y shift the center, which is then scaled from the
        // margins
        // mode=1: x and y are added to the existing center, then scaled
        // mode=2: x and y are the new center, scaled by coeff
        // mode=3: x and y are scaled by coeff and the zoomed shiftX and
        // shiftY are added
        for (int i = 0; i < ViewerControl.getNbMaxROI(); i++) {
            // sizeRoi -1 makes each ROI scale its own diameter; empty slots are skipped inside
            // applyChangesToRoi.
            applyChangesToRoi(i, deltaX, deltaY, -1, coeff, mode);
        }
    }

    public void applyChangesToRoi(int roi, Double x, Double y, double sizeRoi,
            double coeff, int mode) {
        if (ViewerControl.aJPanels[panelRank].aRois[roi] != null) {
            ViewerControl.roiChanged = true;
            CircleRoi c = (CircleRoi) ViewerControl.aJPanels[panelRank].aRois[roi];
            double diameter = 0.0;
            double shortDiameter = 0.0;
            double centerX = 0.0;
            double centerY = 0.0;
            // Diameters below 10 pixels are raised to 10, so repeated shrinking stops there.
            if (sizeRoi == -1) {
                diameter = c.getDiameter() * coeff;
            } else {
                diameter = sizeRoi * coeff;
            }
            if (diameter < 10.0) {
                diameter = 10.0;
            }
            shortDiameter = diameter * c.getParams()[4];
            if (x != null & y != null) {
                if (mode == 0) {
                    // Mode 0 scales the distance from the image margin: leftMargin 50, a centre at
                    // 150, x 0 and coeff 2 give 50 + 100 * 2 = 250.
                    centerX = leftMargin + (c.getX() - leftMargin + x) * coeff;
                    centerY = topMargin + (c.getY() - topMargin + y) * coeff;
                } else if (mode == 1) {
                    centerX = (c.getX() + x) * coeff;
                    centerY = (c.getY() + y) * coeff;
                } else if (mode == 2) {
                    centerX = x * coeff;
                    centerY = y * coeff;
                } else if (mode == 3) {
                    centerX = (x * coeff) + (shiftX * zoomFactor);
                    centerY = (y * coeff) + (shiftY * zoomFactor);
                }

                // The ROI is replaced rather than changed in place, so the overlay still holds the
                // old object until repaintRois refills it.
                ViewerControl.aJPanels[panelRank].aRois[roi] = new CircleRoi(
                        centerX, // x
                        centerY, // y
                        diameter,
                        c.getRank(), // rank
                        c.getCurrentFont(), c.getOrder());
            } else {
                ViewerControl.aJPanels[panelRank].aRois[roi] = new CircleRoi(
                        c.getX(), // x
                        c.getY(), // y
                        diameter,
                        c.getRank(), // rank
                        c.getCurrentFont(), c.getOrder());
            }

            // signals recalculated
            for (int i = 0; i < TE.length; i++) {
                int slice = ViewerControl.findSlice(panelRank, selectedLoc,
                        i + 1);
                signal[i][roi] = ResultControl.getStatsRoi(panelRank, slice,
                        roi);
            }

        }
    }

    public void recalculatePanelRois(int uniqueRoi) {
        // recalculates the signals and T2* results of one roi, or of all
        // rois when uniqueRoi is -1
        int roiMin = 0;
        // A uniqueRoi of -1 covers all ROI slots; any other value narrows the range to that one
        // slot.
        int roiMax = ViewerControl.getNbMaxROI();
        if (uniqueRoi > -1) {
            roiMin = uniqueRoi;
            roiMax = roiMin + 1;
        }
        // nextRoi -1 means every ROI is placed, and then all are processed. Otherwise only slots
        // below nextRoi count, e.g. nextRoi 3 covers slots 0 to 2, with a roiLimit of 2 passed to
        // the fit.
        int roiLimit = ViewerControl.nextRoi;
        if (ViewerControl.nextRoi > -1) { // decrement for original meaning
            // Limit
            roiLimit--;
        }
        for (int roi = roiMin; roi < roiMax; roi++) {
            if (ViewerControl.aJPanels[panelRank].aRois[roi] != null) {

                if (ViewerControl.nextRoi == -1 | roi < ViewerControl.nextRoi) {
                    // recalculates all signals
                    for (int i = 0; i < TE.length; i++) {
                        int slice = ViewerControl.findSlice(panelRank,
                                selectedLoc, i + 1);
                        signal[i][roi] = ResultControl.getStatsRoi(panelRank,
                                slice,
                                roi);
                    }
                    ResultControl.getT2starResults(this, roiLimit, roi);
                }
            }
        }
    }

    // Rebuilds the overlay with the rois of the panel
    public void repaintRois(int panelRank) {
        // needs to be done after moving or resizing roi or changing the panel
        // size
        // rois are only shown if they belong to the selected location
        currentIPlus.getOverlay().clear();

        // ROIs belong to the location where they were placed and are hidden whenever another
        // location is displayed.
        if (roiLocation == selectedLoc) {
            for (int i = 0; i < ViewerControl.nbMaxROI; i++) {
                if (ViewerControl.aJPanels[panelRank].aRois[i] != null) {
                    ViewerControl.aOverlays[panelRank].add((CircleRoi) ViewerControl.aJPanels[panelRank].aRois[i]);
                } else {
                    if (traceMode > 1) {
                        System.out.println("repaintRois: " + i + "/"
                                + ViewerControl.nbMaxROI + " is null");
                    }
                }
            }
        }

        // each panel has its own painter
        ViewerControl.aJPanels[panelRank].repaint();
    }

    // Manages the selection of the displayed rois
    private int roiSelection(int x, int y) {
        // Hover use: the hovered ROI is not refitted.
        return (roiSelection(x, y, false));
    }

    // returns the selection value of the roi under x,y, or 0 if none
    private int roiSelection(int x, int y, boolean changed) {
        // The first overlay ROI that selects (x, y) with a tolerance of 2 wins, and its code is
        // returned to become dragMode. dragHandle is overwritten for each ROI checked, so it ends
        // with the value of the last one tested. Every overlay entry must be a CircleRoi. A miss
        // clears the right-pane results.
        if (currentIPlus.getOverlay() != null) {
            for (int i = 0; i < currentIPlus.getOverlay().size(); i++) {
                CircleRoi roi = (CircleRoi) (currentIPlus.getOverlay().get(i));
                if (roi != null) {
                    int select = roi.selects(x, y, 2);
                    dragHandle = roi.isHandle(x, y);
                    if (select > 0) {
                        ViewerControl.selectedRoi = roi.getRank();
                        if (changed) {
                            // Only the release path passes true, so the fit runs once when a drag
                            // ends rather than on every move.
                            ResultControl.getT2starResults(this,
                                    ViewerControl.selectedRoi,
                                    ViewerControl.selectedRoi);
                        }
                        ViewerControl.updateRoiData(this,
                                ViewerControl.selectedRoi, true);

                        return select;
                    }
                }
            }
            // update without current roi to erase all results
            ViewerControl.updateRoiData(this, -1, true);
            return 0;
        } else {
            return 0;
        }
    }

    private int handleSelection(int numRoi, int x, int y) {
        int handle = -1;
        // Slot numbers 0 and 1 never report a handle here; the ROI number is also used as the
        // overlay index.
        if (numRoi > 1) {
            CircleRoi roi = (CircleRoi) currentIPlus.getOverlay().get(numRoi);
            if (roi != null) {
                handle = roi.isHandle(x, y);
            }
        }
        return handle;
    }

    private void setLocalCursor(int dragMode) {

        // Values above 9 are read as angles in 45-unit sectors around 0, 45, 90 and so on, each
        // with its compass resize cursor. Any other value below 33, including pan mode 4 and drag
        // mode 5, gets the north cursor.
        if (dragMode == 0) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (dragMode == 1) { // navigation
            // The cursor signals the end of the stack reached at either end.
            if (currentSlice == 1) {
                ViewerControl.aJPanels[panelRank]
                        .setCursor(PeltaNex.NAVIGATION_START_CURSOR);
            } else if (currentSlice == nSlices) {
                ViewerControl.aJPanels[panelRank]
                        .setCursor(PeltaNex.NAVIGATION_END_CURSOR);
            } else {
                ViewerControl.aJPanels[panelRank]
                        .setCursor(PeltaNex.NAVIGATION_CURSOR);
            }
        } else if (dragMode == 2) { // windowing
            ViewerControl.aJPanels[panelRank]
                    .setCursor(PeltaNex.CONTRAST_CURSOR);
        } else if (dragMode == 3) { // zoom
            ViewerControl.aJPanels[panelRank]
                    .setCursor(PeltaNex.NAVIGATION_CURSOR);
        } else if (dragMode == 9) { // roi selected
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.MOVE_CURSOR));
        } else if (dragMode < 33 | dragMode > 347) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        } else if (dragMode < 78) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        } else if (dragMode < 123) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else if (dragMode < 168) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        } else if (dragMode < 213) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        } else if (dragMode < 258) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        } else if (dragMode < 303) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        } else if (dragMode < 348) {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        } else {
            ViewerControl.aJPanels[panelRank].setCursor(Cursor
                    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

    }

    // -------------------------------------------------------------------------------
    // SinglePanelListener class
    // -------------------------------------------------------------------------------

    private class SinglePanelListener extends MouseAdapter {

        /**
         * Starts from the selection that exists when the listener is created, so the first hover
         * compares with it.
         */
        int previousSelection = ViewerControl.selectedRoi;

        int currentButton = 0;

        /**
         * Each event refreshes the modifier fields, and pan, navigation and the ROI actions read
         * them.
         */
        public void setModifiers(MouseEvent e) {
            isShiftPressed = e.isShiftDown();
            isCtrlPressed = e.isControlDown();
            isAltPressed = e.isAltDown();
        }

        // updates the roi selection, the cursor and the synchro button
        // hovering
        public void mouseMoved(MouseEvent e) {
            setModifiers(e);
            final int x = e.getX(), y = e.getY();

            int previousMode = dragMode;
            // The dragMode set by hovering lets the cursor preview what a press at that point
            // would do.
            dragMode = roiSelection(x, y);

            // A new hovered selection is pushed to ViewerControl and the right pane, once per
            // change.
            if (previousSelection != ViewerControl.selectedRoi) {
                ViewerControl.selectRoi(panelRank,
                        ViewerControl.selectedRoi);
                ViewerView.rightViewerPane.repaint();

                previousSelection = ViewerControl.selectedRoi;
            }
            if (previousMode != dragMode) {
                setLocalCursor(dragMode);
            }
            boolean prev = overSynchro;
            // Same box as the drawn icon. Entering or leaving it clears justChangedSynchro, so the
            // preview icon returns.
            overSynchro = ViewerControl.aJPanels.length > 1 & x > 10 & x < 35
                    & y > 40 & y < 65;
            if (prev != overSynchro) { // Synchro button must be redrawn
                if (traceMode > 1) {
                    System.out.println("overSynchro=" + overSynchro);
                }
                justChangedSynchro = false;
                ViewerControl.aJPanels[panelRank].repaint();
            }
        }

        public void mouseClicked(MouseEvent e) {
            setModifiers(e);
            int x = e.getX();
            int y = e.getY();
            int button = e.getButton();
            String txt = "";
            if (button == MouseEvent.BUTTON1) {
                txt = "Left click ";
            }
            if (button == MouseEvent.BUTTON3) {
                txt = "Right click ";

            }

            // Only clears the button; click actions are done in mouseReleased.
            currentButton = 0;

        }

        // First method from mouse pressed, dealing all in mouseDragged
        public void mousePressed(MouseEvent e) {
            setModifiers(e);
            final int x = e.getX();
            SinglePanel.this.mouseX = x;
            // Resetting the start point and the accumulators makes click detection and navigation
            // thresholds start fresh on each press.
            SinglePanel.this.mouseStartX = x;
            SinglePanel.this.mouseDeltaX = 0;
            final int y = e.getY();
            SinglePanel.this.mouseY = y;
            SinglePanel.this.mouseStartY = y;
            SinglePanel.this.mouseDeltaY = 0;
            final int button = e.getButton();
            currentButton = button;

            final int previousMode = dragMode;
            if (button == MouseEvent.BUTTON1) { // left button for
                // navigation + ROI selection
                dragMode = roiSelection(x, y);
                dragHandle = handleSelection(ViewerControl.getSelectedRoi(), x,
                        y);
                if (traceMode > 1) {
                    System.out.println("dragHandle =" + dragHandle);
                }

                if (previousMode != dragMode) {
                    setLocalCursor(dragMode);
                }

                if (dragMode < 9
                        & currentButton == MouseEvent.BUTTON1) {
                    // Alt on an empty area shows the linking icon for the whole drag.
                    doingSynchro = isAltPressed;
                }

            }
        }

        // zoom with the mouse wheel
        public void mouseWheelMoved(MouseWheelEvent e) {
            final int notches = e.getWheelRotation();
            // Each notch counts as deltaY 1, so one notch toward the user lowers magnify by 0.01.
            dragMode = 3;
            magnifying(notches);
        }

        /**
         * handling mouse dragging: button 1 for navigation, pan or roi move
         * and resize, button 2 for zoom and button 3 for window level.
         * Different actions are done accordingly to the type of selected ROI
         * or mouse button.
         */
        public void mouseDragged(MouseEvent e) {
            setModifiers(e);
            int x = e.getX();
            int y = e.getY();
            int deltaX = x - mouseX;
            // The y difference is inverted so that an upward move is positive, as windowing,
            // magnifying, pan and navigation expect.
            int deltaY = mouseY - y;
            mouseX = x;
            mouseY = y;
            // Modes 1 to 5 stay below 9, so once a drag starts in empty space it keeps using this
            // branch.
            if (dragMode < 9) {
                doingSynchro = isAltPressed;
                if (currentButton == MouseEvent.BUTTON1) {

                    if (isShiftPressed & (ViewerControl.nextRoi > 1)) {
                        // drag and drop mode
                        dragMode = 5;
                    } else if (isCtrlPressed) {
                        // pan mode
                        dragMode = 4;
                        pan(deltaX, deltaY);
                    } else {
                        // left button movement without key
                        dragMode = 1;
                        navigation(deltaX, deltaY);
                    }

                }
                if (currentButton == MouseEvent.BUTTON3) {// right button for
                    // contrast
                    dragMode = 2;
                    windowing(deltaX, deltaY);
                }
                if (currentButton == MouseEvent.BUTTON2) {// middle button for
                    // zoom
                    dragMode = 3;
                    magnifying(deltaY);
                }

            } else if (dragMode == 9) {
                if (currentButton == MouseEvent.BUTTON1) {
                    moveSelectedRoi(x, y);
                    if (traceMode > 1) {
                        System.out.println("ROI move");
                    }
                }
            } else if (dragMode > 9
                    & currentButton == MouseEvent.BUTTON1) { // resize selected
                // roi

                ViewerControl.resizeSelectedRoi(panelRank, x, y);
                if (isAltPressed) { // special mode to resize Roi only on current
                    // panel
                    repaintRois(panelRank);
                    recalculatePanelRois(ViewerControl.getSelectedRoi());
                } else {
                    // The ImageJ Feret diameter of the resized ROI becomes the diameter on every
                    // panel, and null centres keep each panel's positions.
                    double diameter = ViewerControl.aJPanels[panelRank].aRois[ViewerControl.getSelectedRoi()].getFeretsDiameter();
                    if (traceMode > 1) {
                        System.out.println("diameter=" + diameter);
                    }
                    ViewerControl.applySelectedRoiChangesToAllPanels(null,
                            null, diameter, zoomFactor);
                }
                ViewerControl.updateRoiData(false); // no repaint
                repaintFullRoiData = true;
            }
            setLocalCursor(dragMode);
        }

        // Ends the current action: toggles the synchro, adds a roi on a
        // simple click and refreshes the results of the right pane
        public void mouseReleased(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            int button = e.getButton();
            String txt = "";

            // Ends the linking icon shown while Alt was held.
            if (doingSynchro) {
                doingSynchro = false;
                ViewerControl.aJPanels[panelRank].repaint();
            }

            // The re-selection with refit runs before the click test, and its result replaces
            // dragMode.
            dragMode = roiSelection(x, y, true);

            if (traceMode > 1) {
                System.out.println("mouseReleased : dragHandle=" + dragHandle
                        + " in dragMode = " + dragMode + " at "
                        + x + "," + y);
            }
            // A click counts only when no ROI is under the pointer and the pointer has not moved
            // since the press.
            if (dragMode < 1
                    & SinglePanel.this.mouseStartX == x
                    & SinglePanel.this.mouseStartY == y) {
                if (button == MouseEvent.BUTTON1) {
                    txt = "Left clic ";
                    if (ViewerControl.aJPanels.length > 1 & x > 10 & x < 35
                            & y > 40 & y < 65) {
                        if (traceMode > 1) {
                            System.out.println("click on synchro");
                        }
                        toggleSynchronize();
                    } else {
                        // at this point Roi parameter are fixed and shown
                        if (traceMode > 1) {
                            System.out.println("adding ROI: "
                                    + ViewerControl.nextRoi);
                        }
                        // Shape mode 1 passes a 40x20 box centred on the pointer; other modes pass
                        // the centre with -1 for the second corner.
                        if (PeltaNex.shapeMode == 1) {
                            ViewerControl.addRoi(panelRank, x - 20, y - 10,
                                    x + 20, y + 10);
                        } else {
                            ViewerControl.addRoi(panelRank, x, y,
                                    -1, -1);
                        }
                    }
                }
                if (button == MouseEvent.BUTTON3) {
                    txt = "Right clic ";
                }
            }

            currentButton = 0;
            setLocalCursor(dragMode);
            SinglePanel.this.mouseStartX = 0;
            SinglePanel.this.mouseStartY = 0;
            // Set only by ROI moves and resizes during the drag, so plain navigation skips the
            // full refresh.
            if (repaintFullRoiData) {
                ViewerControl.updateRoiData(true);
                // a ROI edited once all are placed: every panel fitted again, then new results, report and files
                if (ViewerControl.roiChanged & ViewerControl.nextRoi == -1) {
                    ViewerControl.roiChanged = false;
                    for (SinglePanel sp : ViewerControl.aJPanels) {
                        // Only panels with more than two echo times are refitted.
                        if (sp.TE.length > 2) {
                            ResultControl.getT2starResults(sp, -1);
                        }
                    }
                    PeltaNex.updateResultsAndReport(true);
                }
            }
            repaintFullRoiData = false;
        }
    }

}
