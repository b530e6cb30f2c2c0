/*
 * Part of a stand-in for the operator's server, its payment server and the direct-sales wrapper
 * API, which can't be had. This class holds the contents of stubs/server/stub-data.json: the
 * operator id, agent accounts, locations, routes, the bus layout, prices and the commission.
 */
package com.ixdadex.busapp.stub;

import com.google.gson.Gson;
import com.ixdadex.busapp.rest.models.LocationRep;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data file as read by Gson; load checks it so that the server can rely on it.
 */
final class StubData {
    String operatorId;
    String currency;
    double commissionPercent;
    int reservationMinutes;
    int checkInMinutesBeforeDeparture;
    /** Unit price per passenger type: "1" foreigner, "2" national. */
    Map<String, Double> unitPrices;
    List<Account> accounts;
    List<LocationRep> locations;
    BusLayout busLayout;
    List<Route> routes;

    static final class Account {
        String userId;
        String email;
        String password;
        String locationId;
    }

    static final class Stop {
        String locationId;
        int minutesAfterDeparture;
    }

    static final class Route {
        String id;
        String nameEN;
        String nameMM;
        String departureGate;
        String busType;
        String busTypeMM;
        String busNo;
        /** Daily departures as "HH:mm". */
        List<String> departureTimes;
        List<Stop> stops;

        /** Index of the stop at that location, or -1 if the route does not stop there. */
        int stopIndex(String locationId) {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).locationId.equals(locationId)) {
                    return i;
                }
            }
            return -1;
        }

        int minutesTo(String locationId) {
            return stops.get(stopIndex(locationId)).minutesAfterDeparture;
        }

        String firstStop() {
            return stops.get(0).locationId;
        }

        String lastStop() {
            return stops.get(stops.size() - 1).locationId;
        }
    }

    static final class BusLayout {
        int rows;
        int columns;
        int aisleColumn;
        String seatType;

        /**
         * Every cell, row by row. Seats are numbered by row and a letter counted over the seat
         * columns only, e.g. "1A", "1B", aisle, "1C", "1D"; the aisle has no number.
         */
        List<Cell> cells() {
            List<Cell> cells = new ArrayList<>();
            for (int row = 1; row <= rows; row++) {
                char letter = 'A';
                for (int column = 1; column <= columns; column++) {
                    String seatNo = column == aisleColumn ? null : row + String.valueOf(letter++);
                    cells.add(new Cell(row, column, seatNo));
                }
            }
            return cells;
        }
    }

    /** A cell of the bus layout; seatNo is null for the aisle. */
    record Cell(int row, int column, String seatNo) {
        boolean isSeat() {
            return seatNo != null;
        }
    }

    static StubData load(Path file) throws IOException {
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        StubData data = new Gson().fromJson(json, StubData.class);
        data.check();
        return data;
    }

    LocationRep location(String id) {
        for (LocationRep location : locations) {
            if (location.id.equals(id)) {
                return location;
            }
        }
        return null;
    }

    Route route(String id) {
        for (Route route : routes) {
            if (route.id.equals(id)) {
                return route;
            }
        }
        return null;
    }

    Account accountByEmail(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    Account accountById(String userId) {
        for (Account account : accounts) {
            if (account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    private void check() {
        require(operatorId != null && !operatorId.isEmpty(), "operatorId is missing");
        require(unitPrices != null && unitPrices.containsKey("1") && unitPrices.containsKey("2"),
                "unitPrices needs passenger types \"1\" and \"2\"");
        require(busLayout != null && busLayout.rows > 0 && busLayout.columns > 0 && busLayout.columns <= 9,
                "busLayout needs rows and 1 to 9 columns");
        for (Account account : accounts) {
            require(location(account.locationId) != null, "unknown location of account " + account.email);
        }
        for (Route route : routes) {
            require(route.stops.size() >= 3, "route " + route.id + " needs a stop between its ends");
            require(!route.id.contains("_"), "route id " + route.id + " must not contain '_'");
            for (Stop stop : route.stops) {
                require(location(stop.locationId) != null, "unknown stop " + stop.locationId + " on route " + route.id);
            }
            for (String time : route.departureTimes) {
                LocalTime.parse(time);
            }
        }
        for (LocationRep location : locations) {
            require(!location.id.contains("_"), "location id " + location.id + " must not contain '_'");
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("stub-data.json: " + message);
        }
    }
}
