/*
 * Part of a stand-in for the operator's server, its payment server and the direct-sales wrapper
 * API, which can't be had. This class does their bookkeeping: trip search, seat maps, seat
 * reservations, bookings, booking attempts and invoices, all computed from StubData.
 */
package com.ixdadex.busapp.stub;

import com.ixdadex.busapp.rest.models.AmountRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.BusTypeRep;
import com.ixdadex.busapp.rest.models.DepartureGateRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.RouteRep;
import com.ixdadex.busapp.rest.models.ScheduleRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.SeatStatusRep;
import com.ixdadex.busapp.rest.models.SeatTemplateRep;
import com.ixdadex.busapp.rest.models.SubRouteRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.rest.models.TripRep;
import com.ixdadex.busapp.stub.StubData.Cell;
import com.ixdadex.busapp.stub.StubData.Route;
import com.ixdadex.busapp.stub.StubServer.ApiError;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The state behind the three APIs. Not thread-safe by itself; StubServer serializes the calls.
 */
final class TicketOffice {
    private static final DateTimeFormatter ID_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("HHmm", Locale.ROOT);

    private final StubData data;
    private final Map<String, Reservation> reservations = new HashMap<>();
    /** Taken seats: seat id to the traveller group of the booking that took it. */
    private final Map<String, TravellerGroupType> takenSeats = new HashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, Invoice> invoices = new LinkedHashMap<>();
    private long lastReservationId;
    private long lastBookingId;
    private long lastInvoiceId;
    private long lastBookingAttemptId;

    /** One departure of a route on a day; its id is "routeId_yyyyMMdd_HHmm", e.g. "R1_20250301_0800". */
    private record Trip(Route route, LocalDate date, LocalTime time) {
        String id() {
            return route.id + "_" + date.format(ID_DATE) + "_" + time.format(ID_TIME);
        }

        LocalDateTime departure() {
            return LocalDateTime.of(date, time);
        }

        LocalDateTime at(String locationId) {
            return departure().plusMinutes(route.minutesTo(locationId));
        }

        String seatId(Cell cell) {
            return cell.isSeat() ? id() + "_" + cell.seatNo() : id() + "_aisle" + cell.row();
        }
    }

    /** A trip ridden from one stop to a later one; its id is "tripId_sourceId_destinationId". */
    private record SubRoute(Trip trip, String sourceId, String destinationId) {
        String id() {
            return trip.id() + "_" + sourceId + "_" + destinationId;
        }
    }

    private static final class Reservation {
        String id;
        SubRoute subRoute;
        List<String> seatIds;
        boolean foreign;
        long expiresAt;
        boolean used;

        boolean isLive() {
            return !used && System.currentTimeMillis() < expiresAt;
        }
    }

    private static final class Booking {
        BookingInfoRep rep;
        String agentUserId;
    }

    private static final class Invoice {
        InvoiceRep rep;
        String bookingId;
    }

    TicketOffice(StubData data) {
        this.data = data;
    }

    List<LocationRep> locations() {
        return data.locations;
    }

    List<BookableOptionRep> searchTrips(String sourceId, String destinationId, String date,
                                        int passengerType, int numberOfTickets) {
        LocationRep source = requireLocation(sourceId);
        requireLocation(destinationId);
        LocalDate day = parseDate(date);
        double unitPrice = unitPrice(passengerType);
        if (numberOfTickets < 1) {
            throw ApiError.badRequest("numberOfTickets must be at least 1");
        }
        List<BookableOptionRep> options = new ArrayList<>();
        for (Route route : data.routes) {
            int from = route.stopIndex(sourceId);
            int to = route.stopIndex(destinationId);
            if (from < 0 || to < 0 || from >= to) {
                continue;
            }
            for (String time : route.departureTimes) {
                SubRoute subRoute = new SubRoute(new Trip(route, day, LocalTime.parse(time)), sourceId, destinationId);
                if (freeSeatCount(subRoute.trip) < numberOfTickets) {
                    continue;
                }
                BookableOptionRep option = new BookableOptionRep();
                option.tripId = subRoute.trip.id();
                option.subRouteId = subRoute.id();
                option.scheduleRep = schedule(subRoute);
                option.source = source;
                option.busType = route.busType;
                option.busTypeMM = route.busTypeMM;
                option.busNo = route.busNo;
                option.routeNameEN = route.nameEN;
                option.routeNameMM = route.nameMM;
                option.unitprice = amount(unitPrice);
                option.totalprice = amount(unitPrice * numberOfTickets);
                option.numberOfTicket = numberOfTickets;
                options.add(option);
            }
        }
        return options;
    }

    List<BusRep> buses(String tripId) {
        Trip trip = parseTrip(tripId);
        BusRep bus = new BusRep();
        bus.busTypeRep = new BusTypeRep();
        bus.busTypeRep.numOfRow = data.busLayout.rows;
        bus.busTypeRep.numOfColumn = data.busLayout.columns;
        bus.seatRepList = new ArrayList<>();
        for (Cell cell : data.busLayout.cells()) {
            SeatRep seat = new SeatRep();
            seat.id = trip.seatId(cell);
            seat.seatNo = cell.seatNo();
            seat.row = cell.row();
            seat.column = cell.column();
            seat.isSeat = cell.isSeat();
            if (cell.isSeat()) {
                seat.seatStatusType = seatStatus(seat.id);
                seat.travellerGroupType = takenSeats.get(seat.id);
            }
            bus.seatRepList.add(seat);
        }
        List<BusRep> buses = new ArrayList<>();
        buses.add(bus);
        return buses;
    }

    ReservedSeatRep reserve(ReservedSeatRep request) {
        SubRoute subRoute = parseSubRoute(request.subRouteId);
        if (request.reservedSeatIdList == null || request.reservedSeatIdList.isEmpty()) {
            throw ApiError.badRequest("reservedSeatIdList is empty");
        }
        Set<String> seatsOfTrip = seatIds(subRoute.trip);
        Set<String> distinct = new HashSet<>();
        for (String seatId : request.reservedSeatIdList) {
            if (!seatsOfTrip.contains(seatId) || !distinct.add(seatId)) {
                throw ApiError.badRequest("Not a seat of trip " + subRoute.trip.id() + " (or given twice): " + seatId);
            }
        }
        for (String seatId : request.reservedSeatIdList) {
            if (seatStatus(seatId) != SeatStatusRep.AVAILABLE) {
                throw new ApiError(409, "TK_RS_00002", "Seat " + seatId + " is no longer available.");
            }
        }
        Reservation reservation = new Reservation();
        reservation.id = String.valueOf(++lastReservationId);
        reservation.subRoute = subRoute;
        reservation.seatIds = new ArrayList<>(request.reservedSeatIdList);
        reservation.foreign = request.foreign;
        reservation.expiresAt = System.currentTimeMillis() + data.reservationMinutes * 60_000L;
        reservations.put(reservation.id, reservation);

        ReservedSeatRep answer = new ReservedSeatRep();
        answer.id = reservation.id;
        answer.subRouteId = subRoute.id();
        answer.reservedSeatIdList = new ArrayList<>(reservation.seatIds);
        answer.foreign = reservation.foreign;
        return answer;
    }

    /** Books the seats of a live reservation for the signed-in agent. */
    BookingInfoRep book(BookingInfoRep request, String agentUserId) {
        Reservation reservation = useReservation(request);
        SubRoute subRoute = reservation.subRoute;
        Route route = subRoute.trip.route;
        double total = unitPrice(reservation.foreign ? 1 : 2) * reservation.seatIds.size();
        double commission = total * data.commissionPercent / 100;

        BookingInfoRep booking = new BookingInfoRep();
        booking.id = String.valueOf(++lastBookingId);
        booking.bookingReferenceNumber = String.format(Locale.ROOT, "BK%06d", lastBookingId);
        booking.bookingStatus = BookingStatus.PROCESSING;
        booking.bookingDate = new Date();
        booking.tripRep = new TripRep();
        booking.tripRep.scheduleRep = schedule(subRoute);
        booking.tripRep.source = data.location(route.firstStop());
        booking.tripRep.destination = data.location(route.lastStop());
        booking.tripRep.routeRep = new RouteRep();
        booking.tripRep.routeRep.routeNameEN = route.nameEN;
        booking.tripRep.routeRep.routeNameMM = route.nameMM;
        booking.tripRep.departureGate = new DepartureGateRep();
        booking.tripRep.departureGate.nameEN = route.departureGate;
        booking.tripRep.checkInTime = toDate(subRoute.trip.at(subRoute.sourceId)
                .minusMinutes(data.checkInMinutesBeforeDeparture));
        booking.subRouteRep = new SubRouteRep();
        booking.subRouteRep.source = data.location(subRoute.sourceId);
        booking.subRouteRep.destination = data.location(subRoute.destinationId);
        booking.primaryTraveller = request.primaryTraveller;
        booking.ticketRepList = new ArrayList<>();
        for (Cell cell : data.busLayout.cells()) {
            if (cell.isSeat() && reservation.seatIds.contains(subRoute.trip.seatId(cell))) {
                TicketRep ticket = new TicketRep();
                ticket.seatTemplate = new SeatTemplateRep();
                ticket.seatTemplate.seatNo = cell.seatNo();
                ticket.seatTemplate.seatType = data.busLayout.seatType;
                ticket.busNo = route.busNo;
                booking.ticketRepList.add(ticket);
            }
        }
        booking.numberOfTicket = reservation.seatIds.size();
        booking.busNo = route.busNo;
        booking.totalAmount = amount(total);
        booking.totalNetAmount = amount(total - commission);
        booking.totalAgentCommissionAmount = amount(commission);
        booking.specialRequest = request.specialRequest;
        booking.deviceNumber = request.deviceNumber;

        Booking stored = new Booking();
        stored.rep = booking;
        stored.agentUserId = agentUserId;
        bookings.put(booking.id, stored);
        return booking;
    }

    /** Takes the seats of a live reservation for a direct-sales buyer; answers the attempt id. */
    long attemptBooking(BookingInfoRep request) {
        if (request.userEmail == null || request.userEmail.trim().isEmpty()) {
            throw new ApiError(400, "TK_BS_00001", "userEmail is missing.");
        }
        useReservation(request);
        return ++lastBookingAttemptId;
    }

    BookingInfoRep booking(String id) {
        Booking booking = bookings.get(id);
        if (booking == null) {
            throw ApiError.notFound("No booking " + id);
        }
        return booking.rep;
    }

    BookingInfoListRep bookings(String agentUserId, String status, int offset, int limit, String sort) {
        BookingStatus wanted = status == null ? null : parseStatus(status);
        if (offset < 0 || limit < 0) {
            throw ApiError.badRequest("offset and limit must not be negative");
        }
        Comparator<BookingInfoRep> order;
        if (sort == null || sort.equals("bookingdate")) {
            order = Comparator.comparing((BookingInfoRep b) -> b.bookingDate)
                    .thenComparing(b -> Long.parseLong(b.id)).reversed();
        } else if (sort.equals("departuredate")) {
            order = Comparator.comparing((BookingInfoRep b) -> b.tripRep.scheduleRep.subRouteDepartureDateTime)
                    .thenComparing(b -> Long.parseLong(b.id));
        } else {
            throw ApiError.badRequest("sort must be bookingdate or departuredate");
        }
        List<BookingInfoRep> matching = new ArrayList<>();
        for (Booking booking : bookings.values()) {
            if (booking.agentUserId.equals(agentUserId)
                    && (wanted == null || booking.rep.bookingStatus == wanted)) {
                matching.add(booking.rep);
            }
        }
        matching.sort(order);
        BookingInfoListRep list = new BookingInfoListRep();
        list.totalRowCount = matching.size();
        int from = Math.min(offset, matching.size());
        int to = (int) Math.min(matching.size(), (long) from + limit);
        list.bookingInfoRepList = new ArrayList<>(matching.subList(from, to));
        return list;
    }

    InvoiceRep createInvoice(String bookingId, double amount) {
        BookingInfoRep booking = booking(bookingId);
        if (booking.bookingStatus == BookingStatus.CONFIRMED) {
            throw new ApiError(409, "PS_BS_00001", "Booking " + bookingId + " has already been paid.");
        }
        if (amount <= 0) {
            throw ApiError.badRequest("amount must be positive");
        }
        InvoiceRep invoice = new InvoiceRep();
        invoice.invoiceId = String.valueOf(++lastInvoiceId);
        invoice.invoiceRefNumber = String.format(Locale.ROOT, "INV%06d", lastInvoiceId);
        invoice.invoiceStatus = "UNPAID";
        invoice.totalNetAmount = amount(amount);
        Invoice stored = new Invoice();
        stored.rep = invoice;
        stored.bookingId = bookingId;
        invoices.put(invoice.invoiceId, stored);
        return invoice;
    }

    void markInvoicePaid(String invoiceId) {
        Invoice invoice = invoices.get(invoiceId);
        if (invoice == null) {
            throw new IllegalArgumentException("No invoice " + invoiceId);
        }
        invoice.rep.invoiceStatus = "PAID";
        invoice.rep.paidDateInString = new Date();
        invoice.rep.paymentReference = String.format(Locale.ROOT, "PAY%06d", Long.parseLong(invoiceId));
        bookings.get(invoice.bookingId).rep.bookingStatus = BookingStatus.CONFIRMED;
    }

    private Reservation useReservation(BookingInfoRep request) {
        Reservation reservation = request.reservedSeatId == null ? null : reservations.get(request.reservedSeatId);
        if (reservation == null || reservation.used) {
            throw new ApiError(404, "TK_BS_00010", "Reservation " + request.reservedSeatId + " was not found.");
        }
        if (!reservation.isLive()) {
            throw new ApiError(410, "TK_BS_00013", "Reservation " + reservation.id + " has expired.");
        }
        TravellerRep traveller = request.primaryTraveller;
        if (traveller == null || isBlank(traveller.name) || isBlank(traveller.primaryPhone)
                || traveller.travellerGroupType == null) {
            throw new ApiError(400, "TK_BS_00001", "The primary traveller needs a name, a phone and a group type.");
        }
        reservation.used = true;
        for (String seatId : reservation.seatIds) {
            takenSeats.put(seatId, traveller.travellerGroupType);
        }
        return reservation;
    }

    private SeatStatusRep seatStatus(String seatId) {
        if (takenSeats.containsKey(seatId)) {
            return SeatStatusRep.BOOKED;
        }
        for (Reservation reservation : reservations.values()) {
            if (reservation.isLive() && reservation.seatIds.contains(seatId)) {
                return SeatStatusRep.PENDING;
            }
        }
        return SeatStatusRep.AVAILABLE;
    }

    private int freeSeatCount(Trip trip) {
        int free = 0;
        for (String seatId : seatIds(trip)) {
            if (seatStatus(seatId) == SeatStatusRep.AVAILABLE) {
                free++;
            }
        }
        return free;
    }

    private Set<String> seatIds(Trip trip) {
        Set<String> ids = new HashSet<>();
        for (Cell cell : data.busLayout.cells()) {
            if (cell.isSeat()) {
                ids.add(trip.seatId(cell));
            }
        }
        return ids;
    }

    private ScheduleRep schedule(SubRoute subRoute) {
        ScheduleRep schedule = new ScheduleRep();
        schedule.departureDateTime = toDate(subRoute.trip.departure());
        schedule.subRouteDepartureDateTime = toDate(subRoute.trip.at(subRoute.sourceId));
        schedule.arrivalDateTime = toDate(subRoute.trip.at(subRoute.destinationId));
        return schedule;
    }

    private Trip parseTrip(String tripId) {
        String[] parts = tripId == null ? new String[0] : tripId.split("_");
        Trip trip = parts.length == 3 ? tripOf(parts[0], parts[1], parts[2]) : null;
        if (trip == null) {
            throw ApiError.notFound("No trip " + tripId);
        }
        return trip;
    }

    private SubRoute parseSubRoute(String subRouteId) {
        String[] parts = subRouteId == null ? new String[0] : subRouteId.split("_");
        Trip trip = parts.length == 5 ? tripOf(parts[0], parts[1], parts[2]) : null;
        if (trip == null || trip.route.stopIndex(parts[3]) < 0
                || trip.route.stopIndex(parts[3]) >= trip.route.stopIndex(parts[4])) {
            throw ApiError.notFound("No sub-route " + subRouteId);
        }
        return new SubRoute(trip, parts[3], parts[4]);
    }

    /** The trip named by the parts of its id, or null if the route has no such departure. */
    private Trip tripOf(String routeId, String date, String time) {
        Route route = data.route(routeId);
        if (route == null) {
            return null;
        }
        try {
            Trip trip = new Trip(route, LocalDate.parse(date, ID_DATE), LocalTime.parse(time, ID_TIME));
            return route.departureTimes.contains(trip.time.toString()) ? trip : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private LocationRep requireLocation(String id) {
        LocationRep location = id == null ? null : data.location(id);
        if (location == null) {
            throw ApiError.badRequest("Unknown location " + id);
        }
        return location;
    }

    private static LocalDate parseDate(String date) {
        try {
            return LocalDate.parse(date == null ? "" : date);
        } catch (DateTimeParseException e) {
            throw ApiError.badRequest("date must be yyyy-MM-dd: " + date);
        }
    }

    private static BookingStatus parseStatus(String status) {
        try {
            return BookingStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            throw ApiError.badRequest("Unknown booking status " + status);
        }
    }

    private double unitPrice(int passengerType) {
        Double price = data.unitPrices.get(String.valueOf(passengerType));
        if (price == null) {
            throw ApiError.badRequest("Unknown passengerType " + passengerType);
        }
        return price;
    }

    private AmountRep amount(double value) {
        AmountRep amount = new AmountRep();
        amount.amount = value;
        amount.currency = data.currency;
        return amount;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
