/*
 * Writes three bookings to an .xls file with BookingExcelExporter and reads the sheet back with
 * jxl. The input repeats the first booking, and the test checks which rows appear, the seats
 * joined into one cell, and amounts reduced to whole numbers.
 */
package com.ixdadex.busapp.locale;

import com.ixdadex.busapp.rest.models.AmountRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.ScheduleRep;
import com.ixdadex.busapp.rest.models.SeatTemplateRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.rest.models.TripRep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;

/** BookingExcelExporter: one row per booking id, whole amounts and seats joined by ", ". */
@RunWith(RobolectricTestRunner.class)
public class BookingExcelExporterTest {

    private static AmountRep amount(double value) {
        AmountRep amount = new AmountRep();
        amount.amount = value;
        return amount;
    }

    private static BookingInfoRep booking(String id, String... seats) {
        Calendar day = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the date is exactly 20:30 and does not
        // depend on when the test runs.
        day.clear();
        day.set(2030, Calendar.MARCH, 1, 20, 30);
        BookingInfoRep booking = new BookingInfoRep();
        booking.id = id;
        booking.bookingReferenceNumber = "BK" + id;
        booking.bookingDate = day.getTime();
        booking.tripRep = new TripRep();
        booking.tripRep.scheduleRep = new ScheduleRep();
        booking.tripRep.scheduleRep.departureDateTime = day.getTime();
        booking.tripRep.source = new LocationRep();
        booking.tripRep.source.nameEN = "Yangon";
        booking.tripRep.destination = new LocationRep();
        booking.tripRep.destination.nameEN = "Mandalay";
        booking.primaryTraveller = new TravellerRep();
        booking.primaryTraveller.name = "Aung";
        booking.ticketRepList = new ArrayList<>();
        for (String seat : seats) {
            TicketRep ticket = new TicketRep();
            ticket.seatTemplate = new SeatTemplateRep();
            ticket.seatTemplate.seatNo = seat;
            booking.ticketRepList.add(ticket);
        }
        // The fractional amounts show that the cells are truncated, not rounded: 12.75 becomes 12,
        // 0.99 becomes 0 and 13.74 becomes 13.
        booking.totalNetAmount = amount(12.75);
        booking.totalAgentCommissionAmount = amount(0.99);
        booking.totalAmount = amount(13.74);
        return booking;
    }

    @Test
    public void writesEachBookingOnceWithWholeAmountsAndJoinedSeats() throws Exception {
        BookingInfoRep first = booking("7", "3A", "3B", "4A");
        // The first booking appears twice; its id is the same both times, so the sheet should hold
        // it once.
        List<BookingInfoRep> bookings = Arrays.asList(first, booking("8", "5A"), first);

        File file = BookingExcelExporter.exportBookings(bookings, "bookings.xls");

        Workbook workbook = Workbook.getWorkbook(file);
        Sheet sheet = workbook.getSheet(0);
        // Three rows means row 0 plus one row each for bookings 7 and 8; the repeated booking adds
        // none.
        assertEquals(3, sheet.getRows());
        // Cells are addressed by column then row: column 0 holds the reference number, column 8
        // the seats, and columns 10 to 12 the net, commission and total amounts.
        assertEquals("BK7", sheet.getCell(0, 1).getContents());
        assertEquals("3A, 3B, 4A", sheet.getCell(8, 1).getContents());
        assertEquals("12", sheet.getCell(10, 1).getContents());
        assertEquals("0", sheet.getCell(11, 1).getContents());
        assertEquals("13", sheet.getCell(12, 1).getContents());
        assertEquals("BK8", sheet.getCell(0, 2).getContents());
        assertEquals("5A", sheet.getCell(8, 2).getContents());
        workbook.close();
    }
}
