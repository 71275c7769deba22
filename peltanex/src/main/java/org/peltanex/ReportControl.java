/*
 * Saves an image of the report panel as report.jpg in the patient folder, but only when the panel
 * exists, PeltaNex.saveAnonymData is 0 and the panel has a positive width.
 */
package org.peltanex;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/*
 * Saves a picture of the report
 */

public class ReportControl {

	/**
	 * Copied once when the class loads, so later changes to PeltaNex.traceMode are not seen here.
	 */
	static int traceMode=PeltaNex.traceMode;
	
	public static void takePicture() {
		System.out.println("    ReportControl: takePicture (start)");
		JPanel tab=ReportView.contentTextPane;
		if (tab != null) {
			String imaPath=PeltaNex.patientPath+PeltaNex.FILE_SEPARATOR+"report.jpg";
			System.out.println("Copy report to:"+imaPath);
			if (PeltaNex.saveAnonymData==0) {
				try {
					Rectangle rec=tab.getBounds();
					if (rec.width>0) {
						// The image is sized to the panel bounds with no alpha channel, and print
						// paints the panel into it before ImageIO encodes it as JPEG.
						BufferedImage  img = new BufferedImage(rec.width, rec.height, BufferedImage.TYPE_3BYTE_BGR);
						tab.print(img.getGraphics());
						ImageIO.write(img, "jpg", new File(imaPath));
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("    ReportControl: takePicture (end)");
		}
		else {
			System.out.println("tab = null");
		}
	}
}
