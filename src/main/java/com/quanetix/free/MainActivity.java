/*
 * Entry screen that routes by the "serveAs" role stored in shared preferences. "user" opens user
 * registration and "org" opens the org account screen, each finishing this activity. With no
 * stored role, the two buttons save the chosen role first and route the same way, so later
 * launches skip the choice.
 */
package com.quanetix.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button userBtn = findViewById(R.id.main_user_btn_id);
        Button orgBtn = findViewById(R.id.main_org_btn);

        sharedPreferences = getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);
        // Defaults to "", which matches neither role and leaves the buttons showing.
        // ManageAccountActivity writes "" back on logout and on account deletion, which brings the
        // user back to this choice.
        String serve_as = sharedPreferences.getString("serveAs", "");

        if (serve_as.equals("user")) {
            startActivity(new Intent(MainActivity.this, UserRegisterActivity.class));
            finish();
        }

        if (serve_as.equals("org")) {
            startActivity(new Intent(MainActivity.this, OrgAccountActivity.class));
            finish();
        }

        // finish() does not end onCreate, so these listeners are still attached even after a
        // redirect above.
        userBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putString("serveAs", "user").apply();
                startActivity(new Intent(MainActivity.this, UserRegisterActivity.class));
                finish();
            }
        });

        orgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                sharedPreferences.edit().putString("serveAs", "org").apply();
                startActivity(new Intent(MainActivity.this, OrgAccountActivity.class));
                finish();
            }
        });
    }

}
