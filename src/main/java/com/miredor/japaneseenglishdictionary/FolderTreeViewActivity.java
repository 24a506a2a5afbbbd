/*
 * Hosts a FolderTreeViewFragment built from three int intent extras, falling back to
 * BOOKMARKS_ROOT_ID_EN_JA, GlobalConstant.INVALID and 0 when an extra is absent.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.Fragment;

public class FolderTreeViewActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return FolderTreeViewFragment.newInstance(
                getIntent().getIntExtra("com.miredor.foldertreeview.ancestorId", GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA),
                getIntent().getIntExtra("com.miredor.foldertreeview.bookmarksId", GlobalConstant.INVALID),
                getIntent().getIntExtra("com.miredor.foldertreeview.tagId", 0));
    }


}
