/*
 * Signs the user in and records the result in the "Login" shared preferences, which the share
 * screen also reads. onCreate makes one editor and binds the form, and onClick uses both. onClick
 * blocks sign-in while any of the three text fields is empty. Otherwise it stores the fields, the
 * remember-me choice and isLoggedIn. If fromSharedDialog was set, it only finishes, uncovering the
 * share screen beneath; otherwise it opens MainActivity first.
 */
package net.talsabex.photoshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;

    EditText serverUrlField, usernameField, passwordField;
    CheckBox rememberCheckBox;
    Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sharedPreferences = getApplicationContext().getSharedPreferences("Login", MODE_PRIVATE);
        // One editor serves the whole activity; the changes made through it in onClick are saved
        // together by its apply.
        sharedPreferencesEditor = sharedPreferences.edit();

        serverUrlField = findViewById(R.id.serverUrlField);
        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        rememberCheckBox = findViewById(R.id.rememberCheckBox);
        signInButton = findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        EditText emptyField = null;

        // Every empty field gets an error mark, but emptyField ends as the last empty one checked,
        // so focus prefers server URL, then username, then password. Example: username and
        // password empty gives both marks and focus on username.
        for (EditText field : new EditText[]{passwordField, usernameField, serverUrlField}) {
            if (field.getText().toString().isEmpty()) {
                field.setError("This field is required");
                emptyField = field;
            }
        }

        if (emptyField != null) {
            emptyField.requestFocus();
            return;
        }

        // Read before the editor resets the flag below, or the return path to the share screen
        // would be lost.
        boolean fromSharedDialog = sharedPreferences.getBoolean("fromSharedDialog", false);

        sharedPreferencesEditor.putString("serverUrl", serverUrlField.getText().toString());
        sharedPreferencesEditor.putString("username", usernameField.getText().toString());
        sharedPreferencesEditor.putString("password", passwordField.getText().toString());
        sharedPreferencesEditor.putBoolean("isRememberChecked", rememberCheckBox.isChecked());
        sharedPreferencesEditor.putBoolean("isLoggedIn", true);
        // Cleared so a later sign-in from the launcher goes on to MainActivity.
        sharedPreferencesEditor.putBoolean("fromSharedDialog", false);
        sharedPreferencesEditor.apply();

        // From the launcher on to MainActivity; from a share back to the dialog, which ShareImageActivity shows on resume
        if (!fromSharedDialog) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        finish();
    }
}
