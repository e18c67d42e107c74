/*
 * Converts Gregorian dates to the Persian solar calendar using fixed day-of-year arithmetic. Each
 * public method builds a PersianDate, whose constructor runs convertFromGregorian to fill year,
 * month and day and the month and weekday name strings. The method then formats those numeric
 * fields.
 */
package com.brineno.app.charge.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PersianDateUtil {

	/**
	 * Expects a yyyy/MM/dd string; 2021/05/15 returns "1400/02/25", with month and day padded to
	 * two digits in a fixed English locale.
	 */
	public static String toPersianDate(String gregorianDate)
	{
		Locale englishLocale = new Locale("en_US");
		PersianDate date=new PersianDateUtil().new PersianDate(gregorianDate);
		Log.i("PRS", "month is="+date.persianMonth);
		return String.valueOf(date.persianYear)+"/"+String.format(englishLocale,"%02d",date.persianMonth)+"/"+ String.format(englishLocale,"%02d",date.persianDay);
	}
	/**
	 * Returns today's converted month as two digits, for example "02".
	 */
	public static String getCurrentPersianMonth(){
		Locale englishLocale = new Locale("en_US");
		PersianDate currentDate=new PersianDateUtil().new PersianDate();
		return String.format(englishLocale,"%02d",currentDate.persianMonth);
	}
	/**
	 * Inner, non-static class, so instances are created through an outer PersianDateUtil, as in
	 * new PersianDateUtil().new PersianDate(...).
	 */
	private class PersianDate
	{
		int persianYear;
		int persianMonth;
		int persianDay;
		public String weekdayName="";
		public String monthName="";


		public PersianDate()
		{
		  Date date=new Date();
		  Log.i("PRS","from solar calender = "+date);
		  convertFromGregorian(date);
		}

		/**
		 * If parsing fails, the exception is only printed and a null Date reaches
		 * convertFromGregorian, where getYear throws a NullPointerException.
		 */
		public PersianDate(String date)
		{
		 SimpleDateFormat sdf= new SimpleDateFormat("yyyy/MM/dd");
		 Date gregorianDate=null;
			try {
				gregorianDate = sdf.parse(date);
				System.out.println(persianDay);
			} catch (ParseException e2) {
				e2.printStackTrace();
			}
		 convertFromGregorian(gregorianDate);
		}
		
		private void convertFromGregorian(Date sdate) 
		{
		  int year, month, day;
		  int weekday, yearDay;
		  int leap, gyear;

		  // The deprecated Date getters give the year minus 1900 and a zero-based month, so both
		  // are shifted; getDay gives 0 for Sunday through 6 for Saturday.
		  gyear = sdate.getYear() + 1900;
		  month = sdate.getMonth() + 1;
		  day = sdate.getDate();
		  weekday=sdate.getDay();

		  /* Array to find the day of year every month starts*/
		  int offsets[] = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		  int leapOffsets[] = new int[]{0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305,335};

		  /* Add 1 to each month if year is leap and after the month of Feb */
		 if ( (gyear % 4) != 0)
		       {
		         yearDay=offsets[month-1] + day;
		         // After day 79, the remainder is split into six 31-day months up to 186 and then
		         // 30-day months; for 2021/05/15, 120+15=135, minus 79 is 56, and 56%31=25, giving
		         // month 2, day 25, year 1400.
		         if(yearDay>79)
		           {
		           yearDay=yearDay-79;
		            if(yearDay<=186)
		              {
		              // An exact multiple of 31 would give day 0, so it maps to day 31 of the
		              // previous month: yearDay 62 becomes month 2, day 31.
		              if((yearDay%31)!=0){
		               month=1+yearDay/31; day=yearDay%31;
		                               }
		               else{month=yearDay/31; day=31;}
		               year=gyear-621;
		              }
		            else
		              {
		               yearDay=yearDay-186;
		               if((yearDay%30)!=0)
		               {
		                 month=7+yearDay/30;
		                 day=yearDay%30;
		               }
		               else
		               {
		                  month=6+yearDay/30;
		                  day=30;
		               }
		               year=gyear-621;
		              }
		            }
		          else
		            {
		            // Days 1 to 79 are counted from month 10 of the previous converted year by
		            // adding 10, or 11 after 1996 when the year is one past a multiple of 4. For
		            // 2021/01/10, 10+11=21, giving month 10, day 21, year 1399.
		            leap=(gyear >1996&&(gyear%4)==1)?11:10;
		            yearDay=yearDay+leap;
		            if((yearDay%30)!=0)
		            {
		               month=10+yearDay/30; day=yearDay%30;
		             }
		            else
		            {
		               month=9+yearDay/30; day=30;
		            }
		            year=gyear-622;
		           } 
		          }
		        else /*Else For leap year */
		           {
		           // Years divisible by 4 use leapOffsets, which add one day from March on; the
		           // cut-off is 80 before 1996 and 79 from 1996. For 2020/03/21, 60+21=81, minus
		           // 79 is 2, giving month 1, day 2, year 1399.
		           yearDay=leapOffsets[month-1]+day;
		            if(gyear<1996){
		            	leap=80;
		            }else{
		            	leap=79;
		            }
		            if(yearDay> leap )
		              {
		               yearDay=yearDay-leap;
		              if(yearDay<=186)
		                 {
		                 if((yearDay%31)!=0)
		                     { month=1+yearDay/31; day=yearDay%31;}
		                 else  { month=yearDay/31; day=31;}
		                 year=gyear-621; 
		                  }
		              else
		                 {
		                  yearDay=yearDay-186;
		                  if((yearDay%30)!=0)
		                  {   month=7+yearDay/30; day=yearDay%30;}
		                  else { month=6+yearDay/30; day=30;}
		                    year=gyear-621;
		                    }
		                }
		             else
		             {
		              // Early days of a year divisible by 4 always add 10: 2020/01/10 gives 20, so
		              // month 10, day 20, year 1398.
		              yearDay=yearDay+10;
		              if((yearDay%30)!=0)
		              {month=10+yearDay/30;day=yearDay%30;}
		              else { month=9+yearDay/30; day=30;}

		              year=gyear-622;
		              }
		            }
		          persianYear=year;
		          persianMonth=month;
		          persianDay=day;
		          // Sets one fixed name string for each month from 1 to 12.
		          switch (persianMonth) {
		              case 1:
		                  monthName="\u0641\u0631\u0648\u0631\u062f\u06cc\u0646";
		                  break;
		              case 2:
		                  monthName="\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a";
		                  break;
		              case 3:
		                  monthName="\u062e\u0631\u062f\u0627\u062f";
		                  break;
		              case 4:
		                  monthName="\u062a\u06cc\u0631";
		                  break;
		              case 5:
		                  monthName="\u0645\u0631\u062f\u0627\u062f";
		                  break;
		              case 6:
		                  monthName="\u0634\u0647\u0631\u06cc\u0648\u0631";
		                  break;
		              case 7:
		                  monthName="\u0645\u0647\u0631";
		                  break;
		              case 8:
		                  monthName="\u0622\u0628\u0627\u0646";
		                  break;
		              case 9:
		                  monthName="\u0622\u0630\u0631";
		                  break;
		              case 10:
		                  monthName="\u062f\u06cc";
		                  break;
		              case 11:
		                  monthName="\u0628\u0647\u0645\u0646";
		                  break;
		              case 12:
		                  monthName="\u0627\u0633\u0641\u0646\u062f";
		                  break;
		          }
		          // Sets one fixed weekday name string for each getDay value from 0 to 6.
		          switch (weekday) {
		              case 0:
		                  weekdayName="\u06cc\u06a9\u0634\u0646\u0628\u0647";
		                  break;
		              case 1:
		                  weekdayName="\u062f\u0648\u0634\u0646\u0628\u0647";
		                  break;
		              case 2:
		                  weekdayName="\u0633\u0647 \u0634\u0646\u0628\u0647";
		                  break;
		              case 3:
		                  weekdayName="\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647";
		                  break;
		              case 4:
		                  weekdayName="\u067e\u0646\u062c \u0634\u0646\u0628\u0647";
		                  break;
		              case 5:
		                  weekdayName="\u062c\u0645\u0639\u0647";
		                  break;
		              case 6:
		                  weekdayName="\u0634\u0646\u0628\u0647";
		                  break;
		          }
		}
		
	}

}
