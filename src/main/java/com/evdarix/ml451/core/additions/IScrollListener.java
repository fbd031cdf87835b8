/*
 * Callbacks a pager uses to report scroll start, end and page changes.
 */
package com.evdarix.ml451.core.additions;

public interface IScrollListener
{
    void onScrollStarted();

    void onScrollFinished();

    void onCurrentPageChange(int newCurrentPage);
}
