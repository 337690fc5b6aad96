/*
 * Screen that hosts creation content in the R.id.content fragment container. On create it inflates
 * the layout, sets the toolbar and title, and wires the back button, then either closes at once
 * when no user is available or calls setupContent. Results from activities started here are
 * forwarded to the hosted fragment before the base class sees them.
 */
package com.belnenor.wallpapers.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.models.UserModel;
import com.motion.core.views.DTextView;

import unnamed.BaseFragmentActivity;

public class CreateActivity extends BaseFragmentActivity implements View.OnClickListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        CharSequence title = getString(R.string.old_creation);


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.tv_create);
        TextView tvTitle = (DTextView) findViewById(R.id.tv_title);
        if (title != null) {
            tvTitle.setText(title);
        }
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        // Without a user the activity finishes straight away, so setupContent never runs for that
        // instance.
        if (UserModel.obtain() == null) {
            finish();
        } else {
            setupContent();
        }
    }

    public final void setupContent() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // A result arriving with null data, as a cancelled launch often does, is not passed to the
        // fragment, but super still receives every result.
        if (fragment != null && data != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Delegating to onBackPressed, instead of calling finish, keeps the normal back handling,
        // such as popping a fragment back stack first.
        if (id == R.id.btn_back) {
            // 返回按钮
            onBackPressed();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


}
