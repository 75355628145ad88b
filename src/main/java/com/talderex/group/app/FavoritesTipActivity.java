/*
 * Shows a one-screen tip about favorites, closed by its confirm button.
 */
package com.talderex.group.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.talderex.group.R;

/**
 * Holds no state beyond the button; any tap on it finishes the activity.
 */
public class FavoritesTipActivity extends Activity {

    private ImageButton confirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.act_favorites_tip);
        confirm = (ImageButton) findViewById(R.id.btn_upgrade_favorites_tip);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        super.onCreate(savedInstanceState);
    }
}
