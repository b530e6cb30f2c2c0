package com.ixdadex.busapp.locale;

import a.e.a.bu;
import a.e.d;
import a.e.i;
import a.e.n;
import a.l;
import a.m;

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
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private static final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
	
	/**
	 * Writes one sheet with a header row and one row per distinct booking id, and always returns
	 * the file, even when writing failed and only a stack trace was printed.
	 */
	public static File exportBookings(List<BookingInfoRep> bookingInfoRepList,String fileName) throws IOException {
		File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppScreenshots" );
		if (!exportDir.exists()) {
			// The result of mkdirs is ignored; if the folder can't be made, the workbook fails
			// later inside the caught IOException.
			exportDir.mkdirs();
		}
		
		File file = new File(exportDir, fileName);

		try {
			a.e.m workbook = l.a(file, createWorkbookSetting());

			a.e.l sheet = workbook.a("Bookings", 0);
			
			// Sets 12 on the sheet's settings object, the same count as the last column index used
			// below.
			sheet.d().a(12);
			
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
					d headerLabel = new d(i, 0, header);
					sheet.a(headerLabel);
				}
				
				// Each booking is written once, even if it appears several times in the list
				Set<String> writtenBookingRef = new HashSet<>();
				// Row 0 holds the headers, so data starts at row 1 and only advances when a
				// booking is written.
				int rowIndex = 1;
				for (BookingInfoRep bookingInfoRep : bookingInfoRepList) {

					// Duplicates are detected by id, while the row shows bookingReferenceNumber.
					if(!writtenBookingRef.contains(bookingInfoRep.id)){
						writtenBookingRef.add(bookingInfoRep.id);

						// The cast to int drops any fraction, so 12.75 is written as "12".
						String netAmt = "" + (int)bookingInfoRep.totalNetAmount.amount;
						String commissionAmt = "" + (int)bookingInfoRep.totalAgentCommissionAmount.amount;
						String totalAmt = "" + (int)bookingInfoRep.totalAmount.amount;
						String phone = "";
						if(bookingInfoRep.primaryTraveller.primaryPhone != null){
							phone = bookingInfoRep.primaryTraveller.primaryPhone;
						}
						
						String seats = "";
						if(bookingInfoRep.ticketRepList != null){
							StringBuilder sb = new StringBuilder();
							for(TicketRep ticket : bookingInfoRep.ticketRepList){
								// Seat numbers are joined with ", ", so seats 3, 4 and 5 become
								// "3, 4, 5"; an empty ticket list gives "".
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

						i arightCellFormat = new i();
						arightCellFormat.b(a.c.a_2.d);
						
						sheet.a(new d(0, rowIndex  , bookingInfoRep.bookingReferenceNumber));
						sheet.a(new d(1, rowIndex  , dateFormat.format(bookingInfoRep.bookingDate)));
						sheet.a(new d(2, rowIndex  , dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime)));
						sheet.a(new d(3, rowIndex  , timeFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime)));
						sheet.a(new d(4, rowIndex  , bookingInfoRep.tripRep.source.nameEN));
						sheet.a(new d(5, rowIndex  , bookingInfoRep.tripRep.destination.nameEN));
						sheet.a(new d(6, rowIndex  , bookingInfoRep.primaryTraveller.name));
						sheet.a(new d(7, rowIndex  , phone));
						sheet.a(new d(8, rowIndex  , seats));
						sheet.a(new d(9, rowIndex  , specialRequest));
						
						d netAmtCell = new d(10, rowIndex  , netAmt, arightCellFormat);
						sheet.a(netAmtCell);

						d commissionAmtCell = new d(11, rowIndex  , commissionAmt, arightCellFormat);
						sheet.a(commissionAmtCell);

						d totalAmtCell = new d(12, rowIndex  , totalAmt, arightCellFormat);
						sheet.a(totalAmtCell);

						rowIndex++;
					}
				}

			} catch (bu e) {
				e.printStackTrace();
			} catch (n e) {
				e.printStackTrace();
			}

			// The workbook must be written before it is closed, or the file holds no data.
			workbook.c();

			try {
				workbook.b();
			} catch (n e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}
	
	private static m createWorkbookSetting() {
		m w = new m();
		w.a(new Locale("en", "EN"));
		return w;
	}
	
}
