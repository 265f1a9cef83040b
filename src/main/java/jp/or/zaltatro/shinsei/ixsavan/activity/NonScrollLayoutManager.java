/*
 * A vertical, non-reversed LinearLayoutManager that reports no vertical scrolling, so the result
 * list does not scroll.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class NonScrollLayoutManager extends LinearLayoutManager {

    public NonScrollLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public final boolean canScrollVertically() {
        return false;
    }
}
