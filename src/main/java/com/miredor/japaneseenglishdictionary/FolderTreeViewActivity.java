package com.miredor.japaneseenglishdictionary;

import android.app.Fragment;

public class FolderTreeViewActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Defaults apply when an extra is absent: ancestorId 1, bookmarksId -1, tagId 0.
        return FolderTreeViewFragment.newInstance(
                getIntent().getIntExtra("com.miredor.foldertreeview.ancestorId", 1),
                getIntent().getIntExtra("com.miredor.foldertreeview.bookmarksId", -1),
                getIntent().getIntExtra("com.miredor.foldertreeview.tagId", 0));
    }


}
