/*
 * Robolectric tests for OrgInfoActivity, the form where a verified org enters its details before
 * reaching CallActivity. setUp signs in a new verified org named "Clinic". Tests open the form,
 * fill or autofill the FIELDS views, click submit, and check Org/<key>, workSpace/<key>, the
 * user's display name, the "hasInfo" preference and the next activity. Tests that name FedGeocoder
 * in @Config get a Geocoder whose lookup returns the one Address held in its static field, so a
 * simulated location fix fills the form with known values.
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.idle;
import static com.quanetix.free.TestSupport.key;
import static com.quanetix.free.TestSupport.prefs;
import static com.quanetix.free.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OrgInfoActivityTest {

    /**
     * The six required fields; the phone field is not among them, because an empty phone is
     * allowed.
     */
    private static final int[] FIELDS = {R.id.org_info_name_tx_id, R.id.org_info_country_tx_id,
            R.id.org_info_state_tx_id, R.id.org_info_dist_tx_id, R.id.org_info_address_tx_id,
            R.id.org_info_pin_code_tx_id};

    /** The app makes a new Geocoder per fix; Robolectric's keeps addresses per instance. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static because the test sets it before the screen creates any Geocoder, so every
         * instance returns the same address.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return Collections.singletonList(address);
        }
    }

    private String email;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        email = TestSupport.uniqueEmail();
        TestSupport.signedInVerifiedOrg(email, "secret1", "Clinic");
    }

    private static OrgInfoActivity open() {
        OrgInfoActivity a = Robolectric.buildActivity(OrgInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrgInfoActivity.class)).setup().get();
        idle();
        return a;
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Intents without a component, such as the location permission request, are skipped. The
        // method returns the class of the first real screen started.
        while (i != null && i.getComponent() == null) {
            i = shadowOf(a).getNextStartedActivity(); // the location permission request
        }
        return i == null ? null : i.getComponent().getClassName();
    }

    // Location fix fills the form; submit writes Org/<key> and workSpace/<key>, then CallActivity.
    @Test
    @Config(shadows = FedGeocoder.class)
    public void formWithLocationAutofillSavesDetails() {
        // Fine location is granted before setup, so the screen can register for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The address maps to the saved keys this way: country name to country, admin area to
        // state, sub-admin area to district, locality to address and postal code to pinCode. This
        // matches the expected values below.
        Address address = new Address(Locale.US);
        address.setCountryName("India");
        address.setAdminArea("Kerala");
        address.setSubAdminArea("Ernakulam");
        address.setLocality("Kochi");
        address.setPostalCode("682001");
        FedGeocoder.address = address;
        ActivityController<OrgInfoActivity> c = Robolectric.buildActivity(OrgInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrgInfoActivity.class)).setup();
        idle();
        OrgInfoActivity a = c.get();
        // The name field is prefilled from the signed-in user's display name.
        assertEquals("Clinic", field(a, R.id.org_info_name_tx_id).getText().toString());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(9.93);
        fix.setLongitude(76.26);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Location updates stop with the screen and start again, once, when it comes back.
        c.pause().stop();
        // Stopping removes the location listener. Restarting adds exactly one back, so returning
        // to the screen never leaves two listeners.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        c.restart().resume();
        idle();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // A fix at 9.93, 76.26 goes through FedGeocoder and fills state with "Kerala".
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("Kerala", field(a, R.id.org_info_state_tx_id).getText().toString());
        // The name is padded with spaces so the saved "City Clinic" shows it was trimmed.
        field(a, R.id.org_info_name_tx_id).setText(" City Clinic ");
        a.findViewById(R.id.org_info_sub_btn_id).performClick();
        idle();
        DataSnapshot org = read("Org/" + key(email));
        String[] keys = {"org", "phone", "country", "state", "district", "address", "pinCode"};
        String[] values = {"City Clinic", "", "India", "Kerala", "Ernakulam", "Kochi", "682001"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], org.child(keys[i]).getValue(String.class));
        }
        // Latitude and longitude are stored as numbers from the fix itself, compared within 1e-9.
        assertEquals(9.93, org.child("latitude").getValue(Double.class), 1e-9);
        assertEquals(76.26, org.child("longitude").getValue(Double.class), 1e-9);
        DataSnapshot ws = read("workSpace/" + key(email));
        assertEquals("City Clinic", ws.child("org").getValue(String.class));
        // A new workspace starts its ticket count at "0".
        assertEquals("0", ws.child("currentTicket").getValue(String.class));
        assertEquals("City Clinic", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("hasInfo", prefs().getString("hasInfo", null));
        assertEquals(CallActivity.class.getName(), next(a));
    }

    // Details in the database, or the local flag, skip the form.
    @Test
    public void existingDetailsSkipTheForm() {
        // An org name already under Org/<key> makes the screen skip to CallActivity and set the
        // hasInfo preference.
        FirebaseDatabase.getInstance().getReference().child("Org/" + key(email) + "/org").setValue("Clinic");
        idle();
        assertEquals(CallActivity.class.getName(), next(open()));
        assertEquals("hasInfo", prefs().getString("hasInfo", null));

        // A second org has no database entry, yet the hasInfo preference left by the first part
        // still skips the form. Only clearing preferences makes the form stay.
        TestSupport.signedInVerifiedOrg(TestSupport.uniqueEmail(), "secret1", "Shop");
        assertEquals(CallActivity.class.getName(), next(open()));
        prefs().edit().clear().commit();
        assertNull(next(open()));
    }

    // Each required field left empty is refused (phone may be empty); offline is refused too.
    @Test
    public void requiredFieldsAndNoConnection() {
        OrgInfoActivity a = open();
        // Each round fills every field with "x" except one, which gets a single space. Every round
        // must be refused, so whitespace-only text counts as empty for each field.
        for (int empty : FIELDS) {
            for (int id : FIELDS) {
                field(a, id).setText(id == empty ? " " : "x");
            }
            ShadowToast.reset();
            a.findViewById(R.id.org_info_sub_btn_id).performClick();
            idle();
            assertEquals("Fill up the required fields", ShadowToast.getTextOfLatestToast());
        }
        // The last round left the pin code blank, so setting it to "1" completes the form. The
        // lost connection is then the only reason left to refuse the submit.
        field(a, R.id.org_info_pin_code_tx_id).setText("1");
        TestSupport.offline();
        a.findViewById(R.id.org_info_sub_btn_id).performClick();
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The refused submit wrote neither node and opened no other screen.
        assertFalse(read("Org/" + key(email)).exists());
        assertFalse(read("workSpace/" + key(email)).exists());
        assertNull(next(a));
    }
}
