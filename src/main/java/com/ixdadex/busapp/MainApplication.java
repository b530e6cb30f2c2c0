/*
 * Holds state shared by every screen for the life of the process, reached by casting
 * getApplication(). onCreate builds the three API clients once, attaching an interceptor to the
 * main and payment clients that stamps the operator id and, once signed in, the session token on
 * every request. The session token lives only in memory, so it is gone when the process ends. The
 * installation id, device label, auto sign-in flag, last user, direct-sales token and email are
 * kept in one private SharedPreferences file. The booking objects are plain in-memory slots
 * screens use to hand data to the next screen.
 */
package com.ixdadex.busapp;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.data.SearchRequest;
import com.ixdadex.busapp.locale.LocaleManager;
import com.ixdadex.busapp.rest.ApiClientFactory;
import com.ixdadex.busapp.rest.BusApiService;
import com.ixdadex.busapp.rest.api.ApiService;
import com.ixdadex.busapp.rest.api.PaymentApi;
import com.ixdadex.busapp.rest.api.PaymentApiFactory;
import com.ixdadex.busapp.rest.api.RetrofitFactory;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.Crypto;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

public class MainApplication extends android.app.Application  {
    /**
     * The three API clients stay null until onCreate has run.
     */
    private ApiService apiService;
    private PaymentApi paymentApi;
    private BusApiService wrapperApi;
    /**
     * Read by the interceptor on each request; while null, requests go out without an access-token
     * header.
     */
    private String authToken;
    private SearchRequest searchRequest;

    private BookingInfoListRep bookingInfoList;
    private BookingInfoRep bookingInfo;
    private InvoiceRep invoice;
    private BookableOptionRep bookableOption;

    /**
     * Endpoints and operator id come from string resources, so they are fixed per build rather
     * than set at run time.
     */
    public String getServiceEndPoint() {
        return getResources().getString(R.string.service_end_point);
    }

    public String getOperatorId() {
        return getResources().getString(R.string.operator_id);
    }

    public String getPaymentEndPoint() {
        return getResources().getString(R.string.payment_end_point);
    }

    public boolean usesMyanmarFont() {
        return LocaleManager.usesMyanmarFont(this);
    }

    public boolean isZawgyi() {
        return LocaleManager.isZawgyi(this);
    }

    /**
     * The first call creates a random UUID and stores it with apply, which updates the in-memory
     * preferences at once and writes to disk in the background; every later call returns that
     * stored value.
     */
    public String getOrCreateInstallationId() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);

        if(pref.contains("PREF_KEY_APP_INSTALLATION_ID")) {
            return pref.getString("PREF_KEY_APP_INSTALLATION_ID", "");
        } else {
            String generatedId = UUID.randomUUID().toString();
            pref.edit().putString("PREF_KEY_APP_INSTALLATION_ID", generatedId).apply();

            return generatedId;
        }

    }

    public boolean hasDeviceLabel() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        return pref.contains("PREF_DEVICE_LABEL");
    }

    public String getDeviceLabel() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        return pref.getString("PREF_DEVICE_LABEL", "");
    }

    public void setDeviceLabel(String label) {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, unlike the apply used for the
        // installation id.
        pref.edit().putString("PREF_DEVICE_LABEL", label).commit();
    }

    public boolean isAutoSignIn() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        return pref.getBoolean("PREF_KEY_AUTO_SIGN_IN", false);
    }

    public void setAutoSignIn(boolean value){
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        pref.edit().putBoolean("PREF_KEY_AUTO_SIGN_IN", value).commit();
    }

    public void clearLastLoggedInUser() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        // Putting null for a key removes it, so after this getLastLoggedInUser returns null and
        // LoginActivity skips auto sign-in.
        pref.edit()
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_ID", null)
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_NAME", null)
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_PASSWORD", null)
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_LOCATION_ID", null)
                .commit();
    }

    public LoggedInUser getLastLoggedInUser() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        String id, username, password, locationId;
        id = pref.getString("PREF_KEY_LAST_LOGGED_IN_USER_ID", null);

        // Whether a saved user exists depends on the id key alone; without it the other three keys
        // are ignored.
        if(id == null) {
            return null;
        }

        username = pref.getString("PREF_KEY_LAST_LOGGED_IN_USER_NAME", null);
        password = pref.getString("PREF_KEY_LAST_LOGGED_IN_USER_PASSWORD", null);
        locationId = pref.getString("PREF_KEY_LAST_LOGGED_IN_USER_LOCATION_ID", null);

        return new LoggedInUser(id, username, password, locationId);
    }

    public void saveLastLoggedInUser(LoggedInUser user) {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        // All four keys go in one commit so a reader never sees a mix of old and new user fields.
        pref.edit()
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_ID", user.getUserId())
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_NAME", user.getUsername())
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_PASSWORD", user.getPassword())
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_LOCATION_ID", user.getLocationId())
                .commit();
    }

    public void clearAuthToken() {
        authToken = null;
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    /**
     * Only null means signed out; any non-null value, even an empty string, is sent as the header.
     */
    public boolean hasAuthToken() {
        return authToken != null;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setDirectSalesAuthToken(String token) {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences immediately, so hasDirectSalesAuthToken sees the
        // new value right away even before the disk write ends.
        pref.edit().putString("PREF_DIRECT_SALES_AUTH_TOKEN", token).apply();
    }

    public boolean hasDirectSalesAuthToken() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        // Presence of the key is the test; clearDirectSalesAuthToken removes it by putting null,
        // so this returns false afterwards.
        return pref.contains("PREF_DIRECT_SALES_AUTH_TOKEN");
    }

    public void clearDirectSalesAuthToken() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        pref.edit().putString("PREF_DIRECT_SALES_AUTH_TOKEN", null).commit();
    }

    public String getDirectSalesAuthToken() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        return pref.getString("PREF_DIRECT_SALES_AUTH_TOKEN", null);
    }

    public void setDirectSalesUserEmail(String email) {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        pref.edit().putString("PREF_DIRECT_SALES_USER_EMAIL", email).apply();
    }

    public String getDirectSalesUserEmail() {
        SharedPreferences pref = getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
        return pref.getString("PREF_DIRECT_SALES_USER_EMAIL", null);
    }

    public ApiService getApiService() {
        return apiService;
    }

    public BusApiService getWrapperApi() {
        return wrapperApi;
    }

    public PaymentApi getPaymentApi() {
        return paymentApi;
    }
    /**
     * HTML entities are decoded first, turning "&amp;" into "&" for example; only when
     * LocaleManager reports Zawgyi is the result passed on through Crypto.convert.
     */
    public String unescapeText(String text) {
        String result = StringEscapeUtils.unescapeHtml4(text);
        boolean isZawgyi = LocaleManager.isZawgyi(this);

        if(isZawgyi) {
            result = Crypto.convert(result);
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The operator id is read once and captured, while the token is read on each request, so
        // setAuthToken after sign-in takes effect without rebuilding the clients.
        final String operatorId = getOperatorId();
        // Adds the operator id and, when signed in, the access token to every request
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // Request.Builder.header replaces any existing value for that name instead of
                // adding a second one.
                builder.header("operatorid", operatorId);

                if (hasAuthToken()) {
                    builder.header("access-token", getAuthToken());
                }

                return chain.proceed(builder.build());
            }
        };
        // The same interceptor instance serves both the main and payment clients, so both receive
        // the operatorid and access-token headers.
        apiService = RetrofitFactory.create(getServiceEndPoint(), interceptor);
        paymentApi = PaymentApiFactory.create(getPaymentEndPoint(), interceptor);
        // The wrapper client comes from a different factory with this context and is not given the
        // interceptor above.
        wrapperApi = ApiClientFactory.createApiService(getString(R.string.operator_wrapper_api_end_point), this);
    }

    /**
     * These booking slots are plain fields with no persistence, so their values are gone when the
     * process ends.
     */
    public SearchRequest getSearchRequest() {
        return searchRequest;
    }


    public void setSearchRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }


    public BookableOptionRep getBookableOption() {
        return bookableOption;
    }


    public void setBookableOption(BookableOptionRep bookableOption) {
        this.bookableOption = bookableOption;
    }


    public BookingInfoRep getBookingInfo() {
        return bookingInfo;
    }


    public void setBookingInfo(BookingInfoRep bookingInfo) {
        this.bookingInfo = bookingInfo;
    }


    public InvoiceRep getInvoice() {
        return invoice;
    }


    public void setInvoice(InvoiceRep invoice) {
        this.invoice = invoice;
    }

    public BookingInfoListRep getBookingInfoList() {
        return bookingInfoList;
    }

    public void setBookingInfoList(BookingInfoListRep bookingInfoList) {
        this.bookingInfoList = bookingInfoList;
    }
}
