// Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface (the real library is not served
// here): only the members the project calls.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    void setEnableLoadMore(boolean enabled);

    void setOnRefreshListener(OnRefreshListener listener);

    void setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Ends the refresh state; success is not shown by this stand-in. */
    void finishRefresh(boolean success);

    /** Ends the load-more state; success is not shown by this stand-in. */
    void finishLoadMore(boolean success);
}
