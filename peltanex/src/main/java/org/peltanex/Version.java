/*
 * Computes an expiry date 200 days after a hard-coded yyyy.MM.dd string and stores it in
 * PeltaNex.limitVersion, formatted as day, short month name and year.
 */
package org.peltanex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Version {
	
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
  String number = "";

  public static void main(String args[])
  {
  	
	    int licenceYear = Integer.parseInt("2018.08.14".substring(0,4));
	    // Calendar months are zero-based, so the MM field is reduced by one before cal.set.
	    int licenceMonth = Integer.parseInt("2018.08.14".substring(5,7))-1;
	    int licenceDay = Integer.parseInt("2018.08.14".substring(8,10));
  	  
    Calendar cal = Calendar.getInstance();
    cal.set(licenceYear,licenceMonth,licenceDay);
    cal.add(Calendar.DATE, 200);
    Date dateMax = cal.getTime();
    
    long startTime = PeltaNex.NOW.getTime();
    long endTime = dateMax.getTime();
    long diffTime = endTime - startTime;
    long diffDays = diffTime / (1000 * 60 * 60 * 24); 
	SimpleDateFormat formatUsual=(new SimpleDateFormat("d MMM yyyy "));
	PeltaNex.limitVersion = formatUsual.format(dateMax);
	
  }
  
}
