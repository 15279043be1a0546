package com.quanetix.free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects organization details for the signed-in account and saves them under both "Org/<key>"
 * and "workSpace/<key>", where the key is the escaped email. It moves on to CallActivity as soon
 * as it finds those details, either in the local flag or in the database.
 */
public class OrgInfoActivity extends AppCompatActivity {

    private TextInputEditText orgTx, phoneTx, countryTx, stateTx, distTx, addressTx, pinCodeTx;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private DatabaseReference mRootRef, mOrgDatabase;
    private FirebaseAuth mAuth;
    private FirebaseUser mUser;
    private SharedPreferences sharedPreferences;
    private String hasInfo, mEmail;
    private AlertDialog dialog;
    /**
     * These stay 0.0 until the location listener gets a fix, and are submitted as they are, so a
     * record saved before any fix carries 0.0 for both.
     */
    private double mLatitude, mLongitude;

    private static final int REQUEST_CODE = 1;
    private static final int LOCATION_SETTINGS_REQUEST = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_info);

        orgTx = findViewById(R.id.org_info_name_tx_id);
        phoneTx = findViewById(R.id.org_info_ph_tx_id);
        countryTx = findViewById(R.id.org_info_country_tx_id);
        stateTx = findViewById(R.id.org_info_state_tx_id);
        distTx = findViewById(R.id.org_info_dist_tx_id);
        addressTx = findViewById(R.id.org_info_address_tx_id);
        pinCodeTx = findViewById(R.id.org_info_pin_code_tx_id);
        Button submitBtn = findViewById(R.id.org_info_sub_btn_id);

        sharedPreferences = getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);
        mRootRef = FirebaseDatabase.getInstance().getReference();
        mOrgDatabase = FirebaseDatabase.getInstance().getReference().child("Org");
        mAuth = FirebaseAuth.getInstance();
        mUser = mAuth.getCurrentUser();
        // mEmail is set only here and only when a user exists, so a non-empty mEmail in the submit
        // handler also means mUser is non-null there.
        if (mUser != null){
            mEmail = mUser.getEmail();
            orgTx.setText(mUser.getDisplayName());
        }

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String org = orgTx.getText().toString().trim();
                String ph = phoneTx.getText().toString().trim();
                String country = countryTx.getText().toString().trim();
                String state = stateTx.getText().toString().trim();
                String district = distTx.getText().toString().trim();
                String address = addressTx.getText().toString().trim();
                String pinCode = pinCodeTx.getText().toString().trim();

                // Phone is the only field that may be left empty.
                if (TextUtils.isEmpty(org) || TextUtils.isEmpty(country) || TextUtils.isEmpty(state) || TextUtils.isEmpty(district)
                        || TextUtils.isEmpty(address) || TextUtils.isEmpty(pinCode)){
                    Toast.makeText(OrgInfoActivity.this, "Fill up the required fields", Toast.LENGTH_LONG).show();
                }else {
                    if (!isOnline()){
                        Toast.makeText(OrgInfoActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                    }else if (mEmail != null && !mEmail.isEmpty()){
                        // showMessage builds a new dialog on every submit, so it must run before
                        // dialog.show().
                        showMessage();
                        dialog.show();

                        HashMap<String, Object> infoMap = new HashMap<>();
                        infoMap.put("org", org);
                        infoMap.put("phone", ph);
                        infoMap.put("country", country);
                        infoMap.put("state", state);
                        infoMap.put("district", district);
                        infoMap.put("address", address);
                        infoMap.put("pinCode", pinCode);
                        infoMap.put("latitude", mLatitude);
                        infoMap.put("longitude", mLongitude);

                        HashMap<String, Object> workSpaceMap = new HashMap<>();
                        workSpaceMap.put("org", org);
                        workSpaceMap.put("currentTicket", "0");

                        // Both paths go into one updateChildren call, so Firebase applies the Org
                        // and workSpace nodes together or not at all.
                        final Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put("Org/" + getSmoothEmail(mEmail), infoMap);
                        childUpdates.put("workSpace/" + getSmoothEmail(mEmail), workSpaceMap);

                        UserProfileChangeRequest changeRequest = new UserProfileChangeRequest.Builder()
                                .setDisplayName(org)
                                .build();

                        // The display name is changed first, and the database write starts only if
                        // that succeeds. If the write then fails, the new display name stays but
                        // no records exist.
                        mUser.updateProfile(changeRequest).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()){
                                    mRootRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                            dialog.dismiss();
                                            if (databaseError != null){
                                                Toast.makeText(OrgInfoActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                                            }else {

                                                // onStart only checks this key for non-null, so any
                                                // value marks the account as done.
                                                sharedPreferences.edit().putString("hasInfo", "hasInfo").apply();

                                                Intent i = new Intent(OrgInfoActivity.this, CallActivity.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        }
                                    });
                                }else {
                                    dialog.dismiss();
                                    Toast.makeText(OrgInfoActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }else if (mEmail != null){
                        Toast.makeText(OrgInfoActivity.this, "An error occurred, please sign in again", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(OrgInfoActivity.this, "An error occurred, please restart your application", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

    }


    /**
     * Signs out before opening OrgAccountActivity, then finishes so this screen is not left behind
     * it.
     */
    private void startSignInActivity(){
        Toast.makeText(this, "Could not find your account, please sign in", Toast.LENGTH_LONG).show();
        mAuth.signOut();
        Intent i = new Intent(OrgInfoActivity.this, OrgAccountActivity.class);
        startActivity(i);
        finish();
    }


    private String getSmoothEmail(String email){
        String emailNew = email.replace(".", "dot");
        emailNew = emailNew.replace("#", "hash");
        emailNew = emailNew.replace("$", "dollar");
        emailNew = emailNew.replace("/", "fSlash");
        emailNew = emailNew.replace("[", "lBracket");
        emailNew = emailNew.replace("]", "rBracket");
        return emailNew;
    }


    /**
     * Treats "connecting" as online and returns false when the service is unavailable.
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null){
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * The dialog cannot be cancelled, so it stays up until a completion callback dismisses it.
     */
    private void showMessage(){
        View view = View.inflate(this, R.layout.registration_alert, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        dialog = builder.create();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is ever requested, so only the first result matters. The permission
        // is checked again because requestLocationUpdates requires it. locationManager is assigned
        // before the request is made, so it is set by the time this runs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED){
                // Uses the "network" provider with a 0 ms interval and 0 m distance, so every
                // update is delivered to the listener.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, locationListener);
            }
        }
    }



    /**
     * Asks Play Services whether the device settings allow high-accuracy updates every 2000 ms,
     * and no faster than every 1000 ms. If not, it shows the system dialog with
     * LOCATION_SETTINGS_REQUEST.
     */
    private void getGpsTurnedOn(){
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(2000)
                .setFastestInterval(1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // Shows the dialog without a "never" option.
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {

                try {
                    // Throws ApiException when the settings are not satisfied. On success nothing
                    // else happens here.
                    task.getResult(ApiException.class);
                 // All location settings are satisfied. The client can initialize location
                 // requests here.
                } catch (ApiException exception) {
                    // Any status other than RESOLUTION_REQUIRED is dropped without feedback.
                    switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(OrgInfoActivity.this,
                                        LOCATION_SETTINGS_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();

        // A null user or null email leaves the form open without a lookup or autofill.
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null){
            String email = user.getEmail();
            if (email != null){
                // Only an empty email that is also unverified forces a new sign-in. An empty but
                // verified email falls through to the checks below.
                if (email.isEmpty()){
                    if (!user.isEmailVerified()){
                        startSignInActivity();
                        return;
                    }
                }

                // The cached flag skips the database read entirely.
                hasInfo = sharedPreferences.getString("hasInfo", null);
                if (hasInfo != null){
                    Intent i = new Intent(OrgInfoActivity.this, CallActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }

                // Single read: any child under Org/<key> means the details were already saved,
                // possibly from another device.
                mOrgDatabase.child(getSmoothEmail(email)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChildren()){
                            hasInfo = "hasInfo";
                            sharedPreferences.edit().putString("hasInfo", "hasInfo").apply();
                            Intent i = new Intent(OrgInfoActivity.this, CallActivity.class);
                            startActivity(i);
                            finish();
                        }else {
                            hasInfo = null;
                            // In SharedPreferences, putting null removes the key.
                            sharedPreferences.edit().putString("hasInfo", null).apply();

                            // Location autofill is set up only when no record exists.
                            locationManager = (LocationManager)getApplication().getSystemService(Context.LOCATION_SERVICE);
                            locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    // The coordinates are kept even if the address lookup
                                    // below fails.
                                    mLatitude = location.getLatitude();
                                    mLongitude = location.getLongitude();
                                    // Each update creates a new Geocoder, and getFromLocation
                                    // blocks the main thread while it resolves. Its IOException is
                                    // caught below.
                                    Geocoder geocoder = new Geocoder(getApplicationContext(),Locale.getDefault());
                                    try {
                                        List<Address> addressList = geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1);
                                        if (addressList != null && addressList.size() > 0){
                                            // Each field is set only when the geocoder provides
                                            // it. A later fix overwrites whatever the user typed
                                            // in that field.
                                            if (addressList.get(0).getCountryName() != null){
                                                countryTx.setText(addressList.get(0).getCountryName());
                                            }
                                            if (addressList.get(0).getAdminArea() != null){
                                                stateTx.setText(addressList.get(0).getAdminArea());
                                            }
                                            if (addressList.get(0).getSubAdminArea() != null){
                                                distTx.setText(addressList.get(0).getSubAdminArea());
                                            }
                                            if (addressList.get(0).getLocality() != null){
                                                addressTx.setText(addressList.get(0).getLocality());
                                            }
                                            if (addressList.get(0).getPostalCode() != null){
                                                pinCodeTx.setText(addressList.get(0).getPostalCode());
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                }
                                @Override
                                public void onProviderEnabled(String provider) {
                                }
                                @Override
                                public void onProviderDisabled(String provider) {
                                    // A disabled provider triggers the settings prompt.
                                    getGpsTurnedOn();
                                }
                            };

                            int permissionCheckLocation = ContextCompat.checkSelfPermission(OrgInfoActivity.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                            // If permission is not granted yet, updates start only from
                            // onRequestPermissionsResult. If it is denied, no updates are
                            // requested.
                            if (permissionCheckLocation != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(OrgInfoActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
                            }else {
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, locationListener);
                            }

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrgInfoActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart asks for location updates again while the form is still needed.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
