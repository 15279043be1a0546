package com.quanetix.free;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Entry of the org role: leads to log in or to account creation. Both screens bring Back here
 * themselves, so this screen finishes when it opens them.
 */
public class OrgAccountActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_account);

        Button loginBtn = findViewById(R.id.org_account_login_btn_id);
        Button createBtn = findViewById(R.id.org_account_create_btn_id);

        mAuth = FirebaseAuth.getInstance();

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OrgAccountActivity.this, OrgLoginActivity.class));
                finish();
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OrgAccountActivity.this, OrgRegisterActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Same check as OrgLoginActivity and OrgRegisterActivity: only a signed-in user with a
        // non-empty, verified email goes on to the org details.
        if (currentUser != null && (currentUser.getEmail() != null) &&
                (!currentUser.getEmail().isEmpty()) && currentUser.isEmailVerified()) {
            startActivity(new Intent(this, OrgInfoActivity.class));
            finish();
        }
    }
}
