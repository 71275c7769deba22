/*
 * Runs the network side of the plugin: background uploads of de-identified study files, a
 * reachability test, and the update check, download and install. sendImages and sendJson start an
 * UploadThread, which shows a small status window, waits for the internet check and posts the file
 * as multipart data through httpConnect or httpsConnect. checkInternet probes the test site on its
 * own thread and publishes 0, 1 or 2 in PeltaNex.internetStatus; uploads and runUpdate poll that
 * field while it is still negative, so the check should be started first. runUpdate asks the
 * server for a newer version, shows a dialog with a progress bar, waits for the Download and
 * unpacks it. Thread handles, the parsed version, the progress bar, the download and the two
 * dialog buttons are static and shared by every caller.
 */
package org.peltanex;

import com.github.markusbernhardt.proxy.ProxySearch;

import ij.IJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Internet-related treatments
 */
public class Internet {

    /**
     * Study UID stored by sendImages and sendJson and read by UploadThread.run when it builds the
     * upload query; each upload thread from this instance reads the value stored by the latest
     * send call.
     */
    String dicomUID = "";
    /**
     * Handles to the running background threads; the upload handles are tested with isAlive so
     * only one image upload and one JSON upload start at a time from this class.
     */
    static Thread internetThread, uploadImagesThread, uploadDataThread;
    static Thread updateThread, blinkInternetThread, blinkVersionThread;
    /**
     * Version string parsed from the server answer in runUpdate; being static, it keeps the last
     * parsed value between calls.
     */
    static String updateVersion = "";
    /**
     * Copied once from PeltaNex.traceMode when the class loads; later changes arrive only through
     * setTrace. Above 0 prints main steps, above 1 prints details.
     */
    static int traceMode = PeltaNex.traceMode;
    /**
     * Static so that code outside runUpdate can reach the progress bar created there; it runs from
     * 0 to 100.
     */
    static JProgressBar downloadPBar;
    /**
     * The update download in progress; runUpdate polls getStatus() while it is 0 and calls
     * cancel() when the user declines.
     */
    static Download updateDownload;

    /**
     * Buttons for the expired-version dialog in runUpdate; they are static and reused, and
     * runUpdate adds a listener to each of them whenever it builds that dialog.
     */
    static JButton okay = new JButton(" Install it "), cancel = new JButton(" Don't install it ");

    // -------------------------------------------------------------------------
    /**
     * send zipped DICOM images after de-identification
     */
    public void sendImages(String studyUID) {
        // Kept in the instance so the UploadThread started below can put it in the query string.
        dicomUID = studyUID;
        if (traceMode > 1) {
            System.out.println("sendImages ...  ");
        }

        // Name relative to the patient folder; UploadThread treats any name containing "images" as
        // the image job.
        String file = "anonym_images.zip";
        String path = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + file;

        // True when either internet saving or local anonymised saving is on. Unlike sendJson,
        // neither the zip's existence nor internetStatus is tested here, because the thread runs
        // StudyFolder.manageLocalData first and checks the file only afterwards.
        boolean dataViaInternet = PeltaNex.saveInternetData == 1 | PeltaNex.saveAnonymData == 1;

        if (dataViaInternet) {
            if (traceMode > 0) {
                System.out.println("Sending images de-identified and zipped from study  " + studyUID);
            }
            // create thread to save data
            if (uploadImagesThread == null || !uploadImagesThread.isAlive()) {
                // UploadThread is an inner class, so it reads dicomUID from this instance.
                Runnable runnable = new UploadThread(file);

                uploadImagesThread = new Thread(runnable);
                uploadImagesThread.start();
            }
        } else {
            // Only diagnostic output when neither saving option is on; nothing is sent.
            if (traceMode > 1) {
                System.out.println("PeltaNex.internetStatus  " + PeltaNex.internetStatus);
                System.out.println("PeltaNex.saveInternetData  " + PeltaNex.saveInternetData);
            }
        }

    }

    // -------------------------------------------------------------------------
    /**
     * send json data after de-identification
     */
    public void sendJson(String studyUID) {
        if (traceMode > 0) {
            System.out.println("sendJson ...  ");
        }

        // Stored before the checks so the thread can use it in the query.
        dicomUID = studyUID;
        String file = "anonym_data.json";
        String path = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + file;

        // The non-short-circuit & evaluates all three tests. checkInternet sets only 0, 1 or 2, so
        // "> 1" means the test site answered.
        if (new File(path).exists() & PeltaNex.internetStatus > 1
                & PeltaNex.saveInternetData == 1) {
            if (traceMode > 0) {
                System.out.println("Sending data in json from study  " + studyUID);
            }

            // create thread to save data
            if (uploadDataThread == null || !uploadDataThread.isAlive()) {
                Runnable runnable = new UploadThread(file);

                uploadDataThread = new Thread(runnable);
                uploadDataThread.start();
            }

        } else {

            // Reached when the file is missing, the site is unreachable, or internet saving is
            // off; only traces are printed.
            if (traceMode > 1) {
                System.out.println("path  " + path);
                System.out.println("PeltaNex.internetStatus  " + PeltaNex.internetStatus);
                System.out.println("PeltaNex.saveInternetData  " + PeltaNex.saveInternetData);
            }
        }

    }

    // -------------------------------------------------------------------------   
    /**
     * thread to upload data files
     */
    class UploadThread implements Runnable {

        /**
         * Name relative to PeltaNex.patientPath; it selects the images or data branch in run and
         * the file to post.
         */
        String file = "";
        /**
         * When true, the local file is removed after a server answer starting with "Ok"; the
         * constructor sets it to false.
         */
        boolean deleteAfter = false;

        /**
         * Only stores the name; all work happens in run on the new thread.
         */
        public UploadThread(String s) {
            file = s;
            deleteAfter = false;
            if (traceMode > 0) {
                System.out.println("UploadThread :  " + s);
            }
        }

        /**
         * Order of run: open the status window, de-identify if this is the image job, wait for the
         * internet status, post the file, close the window.
         */
        @Override
        public void run() {
            if (traceMode > 0) {
                System.out.println("run UploadThread: " + file);
            }

            // Status window shown while the job runs; each return in run disposes it first, and
            // HIDE_ON_CLOSE only hides it if the user closes it early.
            JFrame uploadFrame = new JFrame("Upload");
            uploadFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            JPanel uploadPanel = new JPanel();

            //set the BoxLayout to manage the vertical alignment of its components
            uploadPanel.setLayout(new BoxLayout(uploadPanel, BoxLayout.Y_AXIS));

            // One status line, fixed at 330 pixels wide and 20 high.
            JTextArea uploadText = new JTextArea("", 2, 20);
            uploadText.setPreferredSize(new Dimension(330, 20));

            uploadPanel.add(uploadText);

            // set theFrame visible
            uploadFrame.getContentPane().add(uploadPanel);
            uploadFrame.pack();
            uploadFrame.setVisible(true);

            // "images" is tested before "data", so a name containing both takes the image branch;
            // a name with neither closes the window and does nothing.
            if (file.contains("images")) {
                uploadText.setText("De-identifying selected DICOM images");
                // The two flags passed are local anonymised saving and internet saving; they are
                // evaluated from the global settings at this moment.
                StudyFolder.manageLocalData(PeltaNex.saveAnonymData == 1, PeltaNex.saveInternetData == 1);

                if (PeltaNex.saveInternetData == 1) {
                    uploadText.setText("Uploading de-identified images to your web account");
                }
            } else if (file.contains("data")) {
                uploadText.setText("Uploading de-identified JSON data to your web account");
            } else {
                uploadFrame.dispose();
                return;
            }

            // With internet saving off, the image job ends here after de-identification and
            // nothing is uploaded.
            if (PeltaNex.saveInternetData == 1) {
                int n = 0;
                // Waits at most 15 × 500 ms = 7.5 s for checkInternet to publish a non-negative
                // status; if it is still negative or ends up below 2, the upload is skipped
                // without a message.
                while (PeltaNex.internetStatus < 0 & n < 15) {
                    n++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag so the owner of the thread can still see it,
                        // then abandons the upload.
                        Thread.currentThread().interrupt();
                        uploadFrame.dispose();
                        return;
                    }
                }
                // Only status 2, meaning the test site answered, allows the upload.
                if (PeltaNex.internetStatus == 2) {
                    String path = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + file;
                    File fileToSend = new File(path);
                    if (fileToSend.exists()) {
                        if (traceMode > 1) {
                            System.out.println("UploadThread running:  " + file);
                        }
                        // Fallback when the current email is shorter than 5 characters, for
                        // example an empty string: use the first stored email, or the second one
                        // when the first user name is the "Select ..." placeholder. Any exception,
                        // such as an empty array, leaves the current value in place.
                        String userEmail = PeltaNex.currentUserEmail;
                        if (userEmail.length() < 5) {
                            try {
                                userEmail = PeltaNex.userEmails[0];
                                if (PeltaNex.userNames[0].contains("Select ...")) {
                                    userEmail = PeltaNex.userEmails[1];
                                }
                            } catch (Exception ex) {
                            }
                        }
                        String answer;
                        if (PeltaNex.httpMode.equals("https")) {
                            answer = httpsConnect(PeltaNex.webSite + "/uploadMRQData.php?userId="
                                    + URLEncoder.encode(PeltaNex.currentUserId, StandardCharsets.UTF_8)
                                    + "&userEmail=" + URLEncoder.encode(userEmail, StandardCharsets.UTF_8)
                                    + "&studyUID=" + URLEncoder.encode(dicomUID, StandardCharsets.UTF_8)
                                    + "&protocol=" + URLEncoder.encode(PeltaNex.currentProtocol, StandardCharsets.UTF_8), file);
                        } else {
                            answer = httpConnect(PeltaNex.webSite + "/uploadMRQData.php?userId="
                                    + PeltaNex.currentUserId + "&userEmail=" + userEmail + "&studyUID=" + dicomUID, file);
                        }
                        // The test is case-sensitive; the error strings returned by the connect
                        // methods start with "error", so a failed upload keeps the file.
                        if (deleteAfter && answer.startsWith("Ok")) {
                            fileToSend.delete();
                        }
                        if (traceMode > 0) {
                            System.out.println("end of run UploadThread: " + file);
                        }
                    }
                }
            }

            uploadFrame.dispose();

        }

    }

    // -------------------------------------------------------------    
    /**
     * send a request to the website (http). if uploadFile is not empty, send
     * also the data of this file on the website (not for internet check)
     *
     */
    public static String httpConnect(String request, String uploadFile) {
        // Replaces the JVM-wide default ProxySelector on every call with the one found by
        // proxy-vole, which affects every later URL connection in the process.
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        ProxySelector myProxySelector = proxySearch.getProxySelector();
        ProxySelector.setDefault(myProxySelector);

        if (traceMode > 1) {
            System.out.println("Send request: " + request);
        }

        try {
            // Boundary made from the current time in hexadecimal; for example, 4096 ms would give
            // "1000". It must not occur inside the uploaded bytes.
            String boundary = Long.toHexString(System.currentTimeMillis());

            // The caller passes host and path without a scheme; the scheme is added here.
            URL url = new URL("http://" + request);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // The 5 s connect limit applies only to plain requests such as the internet test;
            // uploads keep HttpURLConnection's default of 0, which means no limit.
            if (uploadFile.equals("")) {
                httpConnection.setConnectTimeout(5000);
            }
            // Requesting output turns the request into a POST; even without a file the body holds
            // the closing boundary.
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            httpConnection.setAllowUserInteraction(false);
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // copy file if not empty 

            OutputStream output = httpConnection.getOutputStream();
            // Autoflush makes each println reach the stream before Files.copy writes raw bytes to
            // the same stream; without it, the part headers could land after the file data.
            // println uses the platform line separator.
            PrintWriter writer = new PrintWriter(output, true);

            if (!uploadFile.equals("")) {
                // The file is resolved under the patient folder; when it is missing, only the
                // closing boundary is sent.
                String path = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + uploadFile;
                File file = new File(path);
                if (file.exists()) {
                    writer.println("--" + boundary);
                    writer.println(
                            "Content-Disposition: form-data; name=\"UploadMRQData\"; filename=\"" + file.getName() + "\"");
                    writer.println("Content-Type: application/octet-stream");
                    writer.println(); // Empty line to end the header for this part.

                    // The bytes go straight to the connection stream, bypassing the writer, which
                    // is why the writer was flushed before this line.
                    Files.copy(file.toPath(), output);

                    // Ends the file data with a line break so the closing boundary starts on its
                    // own line.
                    writer.println(); // end of file
                }
            }

            // closing boundary
            writer.println("--" + boundary + "--");

            // Closing the stream completes the request body; getResponseCode then reads the server
            // status.
            output.flush();
            output.close();

            // getResponseCode gives -1 when the reply is not valid HTTP, which falls outside every
            // range tested below.
            final int respCode = httpConnection.getResponseCode();
            if (traceMode > 1) {
                System.out.println("Responsecode =" + respCode);
            }

            // A test request is recognised by exact equality with testWebSite. Any status from 100
            // to 700 counts as reachable, so a 404 returns "ok" while -1 returns "error".
            if (request.equals(PeltaNex.testWebSite)) {
                // if test, we return just "ok" or "error"
                if (respCode >= 100 & respCode <= 700) {
                    return "ok";
                }
                return "error";

            } else {
                // otherwise, return the site response
                if (respCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    if (traceMode > 0) {
                        System.out.println("Site response =" + response.toString());
                    }
                    return response.toString();
                } else if (respCode >= 100 & respCode <= 700) {
                    return "error (request not available yet)";
                }
            }
            return "error (not responding)";

        } catch (IOException ex) {
            // Both branches return the same text; only the trace message differs for a refused
            // connection.
            if (ex.toString().contains("Connection refused")) {
                if (traceMode > 0) {
                    System.out.println("Internet access is needed to use IronByMR plugin. Please check parameters ...");
                }
                return "error (web site not responding)";
            }
            if (traceMode > 0) {
                System.out.println("http error: " + ex);
            }
            return "error (web site not responding)";
        }
    }

    // -------------------------------------------------------------    
    /**
     * send a request to the website (https). if uploadFile is not empty, send
     * also the data of this file on the website (not for internet check)
     *
     */
    public static String httpsConnect(String request, String uploadFile) {

        // Same proxy setup as httpConnect: the global default selector is replaced on each call.
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        ProxySelector myProxySelector = proxySearch.getProxySelector();
        ProxySelector.setDefault(myProxySelector);

        if (traceMode > 1) {
            System.out.println("Send request: " + request);
        }

        try {
            // Time-based boundary, built the same way as in httpConnect.
            String boundary = Long.toHexString(System.currentTimeMillis());

            // Identical to httpConnect apart from the https scheme and HttpsURLConnection; the
            // body layout and the return strings match.
            URL url = new URL("https://" + request);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            // The 5 s connect limit again applies only to requests without a file, which includes
            // the internet test from checkInternet.
            if (uploadFile.equals("")) {
                httpsConnection.setConnectTimeout(5000);
            }
            httpsConnection.setDoOutput(true);
            httpsConnection.setDoInput(true);

            httpsConnection.setAllowUserInteraction(false);
            httpsConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // copy file if not empty 

            OutputStream output = httpsConnection.getOutputStream();
            // Autoflush keeps the part headers ahead of the raw bytes written by Files.copy below.
            PrintWriter writer = new PrintWriter(output, true);

            if (traceMode > 1) {
                System.out.println("Sending file: " + uploadFile);
            }
            if (!uploadFile.equals("")) {
                String path = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + uploadFile;
                File file = new File(path);
                if (file.exists()) {
                    if (traceMode > 1) {
                        System.out.println("Sending file: " + path);
                    }
                    writer.println("--" + boundary);
                    writer.println(
                            "Content-Disposition: form-data; name=\"UploadMRQData\"; filename=\"" + file.getName() + "\"");
                    writer.println("Content-Type: application/octet-stream");
                    writer.println(); // Empty line to end the header for this part.

                    // Raw file bytes written directly to the connection between the part header
                    // and the closing boundary.
                    Files.copy(file.toPath(), output);

                    writer.println(); // end of file
                }
            }

            // closing boundary
            writer.println("--" + boundary + "--");

            // Completes the body before the status is read.
            output.flush();
            output.close();

            final int respCode = httpsConnection.getResponseCode();
            if (traceMode > 1) {
                System.out.println("Responsecode =" + respCode);
            }

            // checkInternet passes testWebSite itself, so its call always takes this branch and
            // receives only "ok" or "error".
            if (request.equals(PeltaNex.testWebSite)) {
                // if test, we return just "ok" or "error"
                if (respCode >= 100 & respCode <= 700) {
                    return "ok";
                }
                return "error";

            } else {
                // otherwise, return the site response
                if (respCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    if (traceMode > 0) {
                        System.out.println("Site response =" + response.toString());
                    }
                    return response.toString();
                } else if (respCode >= 100 & respCode <= 700) {
                    return "error (request not available yet)";
                }
            }
            return "error (not responding)";

        } catch (IOException ex) {
            // A refused connection and any other IOException return the same string; only the
            // trace output differs.
            if (ex.toString().contains("Connection refused")) {
                if (traceMode > 0) {
                    System.out.println("Internet access is needed to use PeltaNex software. Please check parameters ...");
                }
                return "error (web site not responding)";
            }
            if (traceMode > 0) {
                System.out.println("https error: " + ex);
            }
            return "error (web site not responding)";
        }
    }

    /**
     * check if the data exchanges with the server are possible
     */
    public static void checkInternet() {

        // Each call creates a new thread and overwrites the static handle. The handle is assigned
        // before start(), so the run method below already sees this thread in internetThread.
        internetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The label keeps blinking for as long as this thread is alive, then
                // blinkInternetLabel resets it.
                blinkInternetLabel(internetThread, "warning", " checking internet access ...");

                // Final value: 0 if an exception occurs before the test request, 1 if the request
                // was made but failed, 2 if it answered.
                int status = 0;
                System.out.println("Testing internet ...");

                try {
                    ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
                    // With no proxy search available, JDK use of system proxies is switched off
                    // and the test goes out directly.
                    if (proxySearch == null) {
                        if (traceMode > 1) {
                            System.out.println("ProxySearch=null");
                        }
                        System.setProperty("java.net.useSystemProxies", "false");
                        if (traceMode > 1) {
                            System.out.println("No Proxy");
                        }
                    } else {

                        ProxySelector myProxySelector = proxySearch.getProxySelector();
                        if (myProxySelector != null) {
                            // Installs the found selector as the JVM default before the test
                            // request, which then goes through it.
                            ProxySelector.setDefault(myProxySelector);
                            System.setProperty("java.net.useSystemProxies", "true");
                            // Takes the first proxy chosen for the test URL. A URISyntaxException
                            // or an empty list throws here; the catch below leaves status at 0.
                            Proxy proxy = ProxySelector.getDefault().select(
                                    new URI(PeltaNex.httpMode + "://" + PeltaNex.testWebSite)).iterator().next();

                            if (proxy != null) {
                                if (traceMode > 1) {
                                    System.out.println("Proxy hostname: " + proxy.type());
                                }
                                // For a DIRECT proxy, address() returns null, which is reported as
                                // "No Proxy".
                                InetSocketAddress addr = (InetSocketAddress) proxy.address();

                                if (addr == null) {
                                    if (traceMode > 1) {
                                        System.out.println("No Proxy");     
                                    }
                                } else {
                                    if (traceMode > 1) {
                                        System.out.println("proxy hostname: " + addr.getHostName());
                                    }
                                    if (traceMode > 1) {
                                        System.out.println("proxy port: " + addr.getPort());
                                    }
                                }

                            } else {
                                if (traceMode > 1) {
                                    System.out.println("Proxy=null");
                                }
                            }

                        } else {
                            if (traceMode > 1) {
                                System.out.println("ProxySelector=null");
                            }
                        }
                    }

                    // Marks that proxy setup is done and the request is about to be made; it stays
                    // 1 if the answer is not "ok".
                    status = 1;
                    if (traceMode > 1) {
                        System.out.println("Connecting to the test site " + PeltaNex.testWebSite + "...");
                    }
                    // The test always uses https, whatever PeltaNex.httpMode says.
                    String answer = httpsConnect(PeltaNex.testWebSite, "");

                    if (traceMode > 1) {
                        System.out.println("Test site answer: " + answer);
                    }
                    // httpsConnect returns "ok" for the test site whenever the status lies between
                    // 100 and 700.
                    if (answer.startsWith("ok")) {
                        status = 2;
                    }

                    if (traceMode > 1) {
                        System.out.println("status: " + status);
                    }

                } catch (Exception ex) {
                    // Both Exception and Error are caught, such as a class missing from the proxy
                    // library, so a status is still published below.
                    System.out.println("Exception found when internet configuration is tested: " + ex);
                } catch (Error er) {
                    System.out.println("Error found when internet configuration is tested: " + er);

                }

                // Publishing a non-negative value releases the waiting loops in UploadThread.run
                // and runUpdate.
                PeltaNex.internetStatus = status;
                System.out.println("Internet final status =" + PeltaNex.internetStatus);
                // Refreshes the label once the check ends; the blinker makes the same call when it
                // sees this thread finish.
                PeltaNex.setInternetLabel("", "");

            }
        });

        internetThread.start();

    }

    /**
     * Ask the web site for an update, in a separate thread, unless update
     * checking is disabled
     *
     * @param limit
     * @param currentVersion
     */
    public static void checkUpdates(String limit, String currentVersion) {
        // print without a newline, so the next trace continues on the same line.
        System.out.print("checkUpdates...");
        // Called before the noUpdateChecking test, so it runs even when update checking is
        // disabled.
        PeltaNex.updateExists(true);

        if (PeltaNex.noUpdateChecking) {
            return;
        }

        // Runs runUpdate with inThread true, which starts the version-label blinker and waits for
        // the internet status.
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runUpdate(limit, currentVersion, true);
            }
        });

        updateThread.start();
    }

    /**
     * ask for an update
     *
     * @param limit
     * @param currentVersion string with actual version
     * @param inThread if called in a separate thread (version label blinking)
     */
    public static void runUpdate(String limit, String currentVersion, boolean inThread) {
        // A blinker exists only when inThread is true; every vb.set call is guarded by inThread,
        // and vb.kill by a null check.
        VersionBlinker vb = null;

        if (inThread) {
            vb = new VersionBlinker();
            blinkVersionThread = new Thread(vb);
            blinkVersionThread.start();

            // wait a little for the internet status to be determined
            int n = 0;
            // Waits at most 30 × 500 ms = 15 s for checkInternet to finish. An interrupt is
            // printed and the loop continues. Direct callers with inThread false do not wait and
            // use the current status.
            while (PeltaNex.internetStatus < 0 & n < 30) {
                n++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // userId is not assigned below, so both query strings carry an empty userId value.
        String userId = "";
        String userEmail = "";

        String answer = "";
        String URL_check;
        String message = "";
        String soft = "";
        String updateContent = "";
        String updateType = "Update";
        // Placeholder; it is replaced by the fixed update path before any download starts.
        File downloadedFile = new File("");
        Boolean installOk = false;

        // Only status 2 attempts an update; otherwise an expired version gets the error dialog
        // further down.
        if (PeltaNex.internetStatus == 2) {
            // An expired version with updates switched off asks the user. Yes turns updates on and
            // saves the config, so the block below runs in this same call.
            if (PeltaNex.internetUpdate == 0 & !PeltaNex.versionIsOk) {
                int reply = JOptionPane.showConfirmDialog(null,
                        "This version is expired and the on-line updating is off.\n \n Switch it to on ?",
                        "Expired version", JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    PeltaNex.internetUpdate = 1;
                    Config.writeConfig();
                }
            }

            if (PeltaNex.internetUpdate > 0) {
                try {
                    // Same fallback as in UploadThread, but applied here without looking at
                    // currentUserEmail.
                    userEmail = PeltaNex.userEmails[0];
                    if (PeltaNex.userNames[0].contains("Select ...")) {
                        userEmail = PeltaNex.userEmails[1];
                    }
                } catch (Exception ex) {
                }

                if (inThread) {
                    // Shows the search message, then pauses for 3 s before the request is sent.
                    vb.set(" (searching for an update ...)", "warning", false);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                //
                // search for update
                //
                soft = "PeltaNex";
                if (traceMode > 0) {
                    System.out.println(soft + "  updating ...");
                }
                // Query values are joined without URL encoding.
                URL_check = PeltaNex.webSite + "downloadUpdate.php?currentVersion=" + currentVersion
                        + "&searchFor=" + PeltaNex.updateMode + "&soft=" + soft + "&userId=" + userId + "&userEmail=" + userEmail;
                if (PeltaNex.httpMode.equals("https")) {
                    answer = httpsConnect(URL_check, "");
                } else {
                    answer = httpConnect(URL_check, "");
                }
                if (traceMode > 1) {
                    System.out.println(soft + " (" + PeltaNex.updateMode + ") update? server answer = " + answer);
                }
                // This branch only shows the dialog; typeVersion and textVersion keep their
                // earlier values, which setVersionLabel shows again below.
                if (answer.startsWith("not registered")) {
                    JOptionPane.showMessageDialog(null,
                            " You are not correctly registered on our web site: \n"
                            + " - either the email address of the main user is not valid, \n"
                            + " - either you have not validated this inscription on our web site by clicking on the link sent by email.");

                } else if (answer.startsWith("updateVersion=")) {
                    // parse the answer
                    Pattern modele = Pattern.compile("&&");
                    Pattern egal = Pattern.compile("=");
                    String[] items = modele.split(answer);
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null && items[i].contains("=")) {
                            // Splitting on "=" cuts a value at its own "=", so "updateContent=a=b"
                            // stores only "a". Items without "=" and keys other than these three
                            // are ignored.
                            String[] fields = egal.split(items[i]);
                            if (fields.length > 1 && fields[0] != null && fields[1] != null) {
                                if (fields[0].equals("updateVersion")) {
                                    updateVersion = fields[1];
                                }
                                if (fields[0].equals("updateType")) {
                                    updateType = fields[1];
                                }
                                if (fields[0].equals("updateContent")) {
                                    updateContent = fields[1];
                                }
                            }
                        }
                    }

                    // String.compareTo compares character by character: "2.1" against "2.0" is
                    // positive, but "1.10" against "1.9" is negative because '1' sorts before '9'.
                    // An equal or lower version leads to "Ok (No update)".
                    if (updateVersion.compareTo(currentVersion) > 0) {
                        System.out.println(soft + " currentVersion=" + currentVersion + " and updateVersion=" + updateVersion);

                        String title = "Install the updated version";
                        // The expired-version title is used whenever versionIsOk is false,
                        // whatever the update type.
                        if (!PeltaNex.versionIsOk) {
                            title = "Version expired, download the new version";
                        }

                        System.out.println(soft + ": download new version in background ...");
                        if (inThread) {
                            vb.set(" (downloading last update ...)", "warning", true);
                        }
                        // check if previous download exists and delete
                        downloadedFile = new File(PeltaNex.DEFAULT_PATH + PeltaNex.FILE_SEPARATOR + "PeltaNex_Update.zip");
                        if (downloadedFile.exists()) {
                            downloadedFile.delete();
                            if (traceMode > 1) {
                                System.out.println("Previous download deleted ...");
                            }
                        }
                        String url = PeltaNex.webSite + "downloadUpdate.php?soft=peltanex&update="
                                + updateVersion + "&type=" + updateType + "&userId=" + userId + "&userEmail=" + userEmail;
                        try {
                            if (PeltaNex.httpMode.equals("https")) {
                                // The scheme follows httpMode, as for the check request; the
                                // Download is stored in the static field polled further down.
                                updateDownload = new Download(new URL("https://" + url), downloadedFile.getAbsolutePath());
                            } else {
                                updateDownload = new Download(new URL("http://" + url), downloadedFile.getAbsolutePath());
                            }

                            // progressbar display, user cancel option
                            JPanel downloadPanel = new JPanel();
                            downloadPanel.setLayout(new BoxLayout(downloadPanel, BoxLayout.PAGE_AXIS));

                            // title
                            String versionType = " A new version (" + updateVersion + ") is available.";
                            if (!PeltaNex.versionIsOk) {
                                versionType = " installed version is EXPIRED. Download the new version (" + updateVersion + ") to continue to use it.";
                            }
                            if (updateType.contains("Beta")) {
                                versionType = " A new beta version (" + updateVersion + ") is available";
                            } else if (updateType.contains("Security")) {
                                versionType = " A security upgrade (" + updateVersion + ") correcting errors is going to be downloaded";
                            }
                            JLabel labelVersion = new JLabel("PeltaNex " + versionType);
                            JLabel labelChanges = new JLabel("Main changes:");
                            labelChanges.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

                            downloadPanel.add(labelVersion);
                            downloadPanel.add(labelChanges);
                            downloadPanel.add(Box.createHorizontalStrut(15));

                            JTextArea versionArea = new JTextArea(
                                    updateContent.replace("\\n", PeltaNex.CRLF), 15, 50);
                            versionArea.setLineWrap(true);
                            versionArea.setWrapStyleWord(true);
                            JScrollPane scrollVersion = new JScrollPane(versionArea);
                            scrollVersion.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                            scrollVersion.setViewportBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
                            scrollVersion.setBackground(Color.WHITE);
                            downloadPanel.add(scrollVersion);

                            // percentage done
                            downloadPBar = new JProgressBar();
                            downloadPBar.setValue(0);
                            downloadPBar.setMaximum(100);
                            downloadPBar.setStringPainted(true);
                            downloadPBar.setBorder(BorderFactory.createTitledBorder("Update downloading"));
                            downloadPanel.add(downloadPBar);

                            // message box
                            
                            int result = 0;
                            // Three dialogs. Security has a single button, so the result is 0 or
                            // -1 when closed. A valid version has two string options, where index
                            // 1 means install. An expired version has the cancel and okay buttons,
                            // where okay is index 1.
                            if (updateType.contains("Security")) {
                                Object[] optionSecurity = {" Install it "};
                                result = JOptionPane.showOptionDialog(null, downloadPanel,
                                        title + " with security improvements ...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                        PeltaNex.PeltaNexIcon, optionSecurity, optionSecurity[0]);
                            } else if (PeltaNex.versionIsOk) {
                                Object[] options = {" Don't install it ", " Yes, continue to download and install it when exiting "};
                                result = JOptionPane.showOptionDialog(null, downloadPanel,
                                        title + "...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                        PeltaNex.PeltaNexIcon, options, options[0]);
                            } else {
                                Object[] options = {cancel, okay};
                                // The buttons are JButtons rather than strings, so each listener
                                // finds the enclosing JOptionPane and sets its value;
                                // showOptionDialog then returns that button's index.
                                okay.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        JOptionPane pane = getOptionPane((JComponent) ae.getSource());
                                        pane.setValue(okay);
                                    }
                                });
                                // okay is disabled when the dialog opens; while it stays disabled,
                                // only cancel or closing the window can end the dialog, and both
                                // return a value other than 1.
                                okay.setEnabled(false);
                                cancel.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        JOptionPane pane = getOptionPane((JComponent) ae.getSource());
                                        pane.setValue(cancel);
                                    }
                                });
                                result = JOptionPane.showOptionDialog(null, downloadPanel,
                                        title + "...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                        PeltaNex.PeltaNexIcon, options, okay);
                            }
                            // The blinker stops as soon as the user has answered.
                            if (vb != null) {
                                vb.kill();
                                vb = null;
                            }

                            // A security update installs whatever the result. Otherwise only
                            // result 1 installs: closing the dialog (-1) or picking index 0 counts
                            // as cancel.
                            if (updateType.contains("Security") | result == 1) {
                                message = "Ok (Install it)";
                                installOk = true;
                                answer = updateVersion;
                            } else {
                                message = "Ok (Cancel)";
                            }

                            if (traceMode > 0) {
                                System.out.println(soft + ": launch download =" + installOk);
                            }

                        } catch (Exception ex) {
                            // Setup failures leave message empty and installOk false; the empty
                            // message later maps to " (updating failed)".
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(null, "Error when trying to download update file");
                        }

                        if (installOk) {
                            // wait for the end of the download
                            while (updateDownload.getStatus() == 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            try {
                                // Cleared before unpacking the archive.
                                PeltaNex.versionBlinking = false;

                                System.out.println("Installing ...");
                                // A failure while unpacking sets "Site error (download)", which
                                // the mapping below turns into the "(time-limited)" label.
                                PeltaNex.uncompressUpdateFile(downloadedFile);
                                if (PeltaNex.versionIsOk) {
                                    JOptionPane.showMessageDialog(null, "The update is ready to be installed at the exit of PeltaNex.");

                                }
                                // Both flags are set only after the archive has been unpacked
                                // without an exception.
                                PeltaNex.noQuit = false;
                                PeltaNex.newInstall = true;
                                if (updateType.contains("Security")) {
                                    message = "Ok (Security)";
                                } else {
                                    message = "Ok (Updated)";
                                }

                            } catch (Exception ex) {
                                IJ.error("Download error:" + ex);
                                message = "Site error (download)";
                            }
                        } else {
                            // On decline, the download is cancelled and the partial file is
                            // removed.
                            updateDownload.cancel();
                            downloadedFile.delete();
                            if (traceMode > 1) {
                                System.out.println("Update download deleted ...");
                            }
                        }

                    } else {
                        // Reached when the server version does not sort above the current one.
                        message = "Ok (No update)";
                        System.out.println(soft + " currentVersion=" + currentVersion + " without update availaible");
                    }

                    // Cleared on every path through the updateVersion branch.
                    PeltaNex.noQuit = false;
                    if (traceMode > 1) {
                        System.out.println("message : " + message);
                    }

                    // Maps the outcome to the label: "Ok (Cancel)" gives info " (update
                    // cancelled)", "Ok (Updated)" gives info " (update downloaded)", a "Site
                    // error" gives warning " (time-limited)", and an empty message gives warning "
                    // (updating failed)".
                    if (message.equals("Ok (Security)")) {
                        IJ.showMessage("Message", "A new version of PeltaNex with major correction has been downloaded. Exit now and relaunch imageJ if you want to use it right now.");
                        PeltaNex.typeVersion = "error";
                        PeltaNex.textVersion = " (security upgrade)";
                    } else if (message.startsWith("Internet error") | message.startsWith("Site") | message.startsWith("Local") | message.startsWith("User")) {
                        PeltaNex.typeVersion = "warning";
                        PeltaNex.textVersion = " (time-limited)";
                    } else if (message.startsWith("Ok (No")) {
                        PeltaNex.typeVersion = "info";
                        PeltaNex.textVersion = " (up-to-date)";
                    } else if (message.startsWith("Ok (Cancel")) {
                        PeltaNex.typeVersion = "info";
                        PeltaNex.textVersion = " (update cancelled)";
                    } else if (message.startsWith("Ok (Update")) {
                        PeltaNex.typeVersion = "info";
                        PeltaNex.textVersion = " (update downloaded)";
                    } else if (message.startsWith("Ok (beta")) {
                        PeltaNex.typeVersion = "info";
                        PeltaNex.textVersion = " (beta version)";
                    } else {
                        PeltaNex.typeVersion = "warning";
                        PeltaNex.textVersion = " (updating failed)";
                    }

                } else {
                    // Any other answer, for example "error (web site not responding)", marks the
                    // version as time-limited.
                    PeltaNex.typeVersion = "warning";
                    PeltaNex.textVersion = " (time-limited)";
                }

                // Runs after every outcome of the check whenever updates are on.
                PeltaNex.setVersionLabel(PeltaNex.typeVersion, PeltaNex.textVersion);
            }

        } else if (!PeltaNex.versionIsOk) {
            // Status 1 means the test request was made but failed, so the site is named; 0 or a
            // negative value names internet itself.
            String txt = "internet";
            if (PeltaNex.internetStatus == 1) {
                txt = "the web site";
            }
            JOptionPane.showMessageDialog(null, "This version is expired and " + txt
                    + " is not reachable by PeltaNex.\n \n"
                    + "Go to the PeltaNex.org website to download manually the most recent one.",
                    "Expired version", JOptionPane.ERROR_MESSAGE);
        }

        // Stops the blinker on paths where no download dialog was shown.
        if (vb != null) {
            vb.kill();
            vb = null;

        }

        // An expired version always ends the JVM here after the closing tasks, whether or not an
        // update was downloaded.
        if (!PeltaNex.versionIsOk) {
            // the closing tasks start the Updater for an update just downloaded
            PeltaNex.preClosingTasks();
            System.exit(0);
        }
    }

    /**
     * Walks up the parent chain until it reaches a JOptionPane. The component must sit inside one
     * through JComponent parents only; otherwise the cast or the null parent at the top throws.
     */
    protected static JOptionPane getOptionPane(JComponent parent) {
        JOptionPane pane = null;
        if (!(parent instanceof JOptionPane)) {
            pane = getOptionPane((JComponent) parent.getParent());
        } else {
            pane = (JOptionPane) parent;
        }
        return pane;
    }

    public static void blinkInternetLabel(Thread fromThread, String mode, String text) {
        // A blinker that is still alive is interrupted before the static handle is replaced by the
        // new one.
        if (blinkInternetThread != null && blinkInternetThread.isAlive()) {
            blinkInternetThread.interrupt();
        }

        blinkInternetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at false and flips before the first draw, so the label is first blanked
                // and the message appears after 1 s; it then alternates every second.
                boolean show = false;
                // The loop lasts only while fromThread is alive; if that thread has already ended,
                // the label is reset at once. checkInternet calls this from inside its own thread,
                // so the thread is alive here.
                while (fromThread.isAlive()) {
                    show = !show;
                    if (show) {
                        PeltaNex.setInternetLabel("", "   ");
                    } else {
                        PeltaNex.setInternetLabel(mode, text);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // a blink drawn after the check ended would stay: show its status again
                PeltaNex.setInternetLabel("", "");
            }
        });
        blinkInternetThread.start();

    }

    // -------------------------------------------------------------------------    
    static void setTrace(int trace) {
        // Changes only this class's copy of the trace level.
        traceMode = trace;
    }
    // -------------------------------------------------------------------------

}
