/*
 * Writes bookings to an .xls workbook with JExcelApi in an AppScreenshots folder at the root of
 * external storage. The sheet gets one header row, then one row per distinct booking id, in list
 * order. Cell-write errors and I/O errors are printed rather than thrown, so the returned File is
 * the intended path whether or not writing succeeded. Fields the code dereferences directly, such
 * as the amounts, traveller and trip, must be non-null for every booking.
 */
package com.ixdadex.busapp.locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import android.os.Environment;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BookingExcelExporter {
	
	/**
	 * Locale.ENGLISH keeps month and AM/PM text in English whatever the device locale; e.g. a
	 * departure at 14:05 prints as "2:05 PM" with the time format.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private static final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
	
	public static File exportBookings(List<BookingInfoRep> bookingInfoRepList,String fileName) throws IOException {
		// mkdirs also creates any missing parent directories.
		File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppScreenshots" );
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		
		File file = new File(exportDir, fileName);

		try {
			WritableWorkbook workbook = Workbook.createWorkbook(file, createWorkbookSetting());

			WritableSheet sheet = workbook.createSheet("Bookings", 0);
			
			// The width is in characters and applies to every column.
			sheet.getSettings().setDefaultColumnWidth(12);
			
			// Array order fixes the column index of each header, 0 through 12, and matches the
			// indices used for the data cells below.
			String[] headers  = new String[]{
					"Ref ID",
					"Booking Date",
					"Departure Date",
					"Departure Time",
					"From",
					"To",
					"Traveller",
					"Contact No",
					"Seats",
					"Special Request",
					"Net Amt",
					"Commission Amt",
					"Total"
			};
			
			try {
				for (int i = 0;i<headers.length;i++) {
					String header = headers[i];
					Label headerLabel = new Label(i, 0, header);
					sheet.addCell(headerLabel);
				}
				
				// Each booking is written once, even if it appears several times in the list
				Set<String> writtenBookingRef = new HashSet<>();
				// Row 0 holds the headers. rowIndex only advances when a row is written, so
				// skipped duplicates leave no blank rows.
				int rowIndex = 1;
				for (BookingInfoRep bookingInfoRep : bookingInfoRepList) {

					if(!writtenBookingRef.contains(bookingInfoRep.id)){
						writtenBookingRef.add(bookingInfoRep.id);

						// The int cast drops any fraction, e.g. an amount of 1500.75 is written as
						// "1500".
						String netAmt = "" + (int)bookingInfoRep.totalNetAmount.amount;
						String commissionAmt = "" + (int)bookingInfoRep.totalAgentCommissionAmount.amount;
						String totalAmt = "" + (int)bookingInfoRep.totalAmount.amount;
						String phone = "";
						if(bookingInfoRep.primaryTraveller.primaryPhone != null){
							phone = bookingInfoRep.primaryTraveller.primaryPhone;
						}
						
						String seats = "";
						// Seat numbers are joined with ", ", e.g. "A1, A2"; a null ticket list
						// leaves the cell empty.
						if(bookingInfoRep.ticketRepList != null){
							StringBuilder sb = new StringBuilder();
							for(TicketRep ticket : bookingInfoRep.ticketRepList){
								if(sb.length() != 0){
									sb.append(", ");
								}
								sb.append(ticket.seatTemplate.seatNo);
							}
							seats = sb.toString();
						}
						
						String specialRequest = "";
						if(bookingInfoRep.specialRequest != null){
							specialRequest = bookingInfoRep.specialRequest;
						}

						// The right alignment is applied only to the three amount columns, which
						// are written as text labels rather than numbers.
						WritableCellFormat rightAlignedFormat = new WritableCellFormat();
						rightAlignedFormat.setAlignment(Alignment.RIGHT);
						
						sheet.addCell(new Label(0, rowIndex  , bookingInfoRep.bookingReferenceNumber));
						sheet.addCell(new Label(1, rowIndex  , dateFormat.format(bookingInfoRep.bookingDate)));
						sheet.addCell(new Label(2, rowIndex  , dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime)));
						sheet.addCell(new Label(3, rowIndex  , timeFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime)));
						sheet.addCell(new Label(4, rowIndex  , bookingInfoRep.tripRep.source.nameEN));
						sheet.addCell(new Label(5, rowIndex  , bookingInfoRep.tripRep.destination.nameEN));
						sheet.addCell(new Label(6, rowIndex  , bookingInfoRep.primaryTraveller.name));
						sheet.addCell(new Label(7, rowIndex  , phone));
						sheet.addCell(new Label(8, rowIndex  , seats));
						sheet.addCell(new Label(9, rowIndex  , specialRequest));
						
						Label netAmtCell = new Label(10, rowIndex  , netAmt, rightAlignedFormat);
						sheet.addCell(netAmtCell);

						Label commissionAmtCell = new Label(11, rowIndex  , commissionAmt, rightAlignedFormat);
						sheet.addCell(commissionAmtCell);

						Label totalAmtCell = new Label(12, rowIndex  , totalAmt, rightAlignedFormat);
						sheet.addCell(totalAmtCell);

						rowIndex++;
					}
				}

			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}

			// write must come before close, or the sheet contents are not saved to the file.
			workbook.write();

			try {
				workbook.close();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}
	
	private static WorkbookSettings createWorkbookSetting() {
		WorkbookSettings w = new WorkbookSettings();
		w.setLocale(new Locale("en", "EN"));
		return w;
	}
	
}
