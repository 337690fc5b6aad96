/*
 * Lists the user's saved projects in a two-column staggered grid. The "all_projects" string set in
 * preferences holds keys, and each key names another preference holding one project's JSON, which
 * is parsed into a Project. Entries that fail to parse are dropped; if none remain, an empty-state
 * view is shown instead of the grid. The adapter holds a CreationListener, and a selected
 * project's id is returned to the caller as the activity result before the screen closes.
 */
package com.belnenor.wallpapers.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belnenor.wallpapers.R;
import com.motion.core.models.Project;
import com.motion.core.views.DTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unnamed.PrefsStore;
import unnamed.BaseFragmentActivity;
import unnamed.CreationFileUtils;
import unnamed.ProjectAdapter;

public class MyLivePhotosActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static final int NONE = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_live_photos);
        CharSequence title = getString(R.string.your_creation);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.tv_create);
        TextView tvTitle = (DTextView) findViewById(R.id.tv_title);
        if (title != null) {
            tvTitle.setText(title);
        }
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_creation);

        //获取列表信息

        ArrayList<Project> mProjectList = new ArrayList<>();
        // The empty-set default means a first run, with nothing saved yet, ends in the empty-state
        // view.
        Set<String> projectkeys = PrefsStore.getPrefs().getStringSet("all_projects", new HashSet<>());

        // Grid order follows this set's iteration order, which a Set does not define, so it need
        // not match the order in which projects were saved.
        for (String key: projectkeys){
            // A key with no stored JSON is read as null; any entry that yields no Project is
            // skipped by the null check below, so one bad entry does not hide the others.
            Project project = (Project) CreationFileUtils.fromJson(PrefsStore.getString(key, null), Project.class);
            if (project != null) {
                mProjectList.add(project);
            }
        }


        if (mProjectList.isEmpty()) {
            findViewById(R.id.root_empty).setVisibility(View.VISIBLE);
        } else {
            ProjectAdapter adapter = new ProjectAdapter(this, mProjectList);
            CreationListener listener = new CreationListener();
            // The listener is handed to the adapter here, which gives the adapter a way back into
            // this activity when a project is selected.
            adapter.listener = listener;
            recyclerView.setAdapter(adapter);
            //设置布局管理器
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        // A garbage-collection request is made before the framework's own low-memory handling
        // runs.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }


    /**
     * Kept as an inner, non-static class so it can call setResult and finish on the enclosing
     * activity.
     */
    public class CreationListener {
        /** Returns the tapped project's id to the editor, as the "project_id" result, and closes. */
        public void onProjectSelected(Project project) {
            setResult(RESULT_OK, new Intent().putExtra("project_id", project.id));
            finish();
        }
    }
}
