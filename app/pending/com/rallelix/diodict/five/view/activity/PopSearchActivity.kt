// Build placeholder (app/pending, see prepare.sh): stands for PopSearchActivity only while its real file is
// not in app/sources.txt, so that MeanFragment and PreviewListFragment, which test for it, compile.
package com.rallelix.diodict.five.view.activity

import com.rallelix.diodict.five.model.SearchResultWithPreviewItem

class PopSearchActivity : androidx.appcompat.app.AppCompatActivity() {
    fun onItemClick(item: SearchResultWithPreviewItem) {}
}
