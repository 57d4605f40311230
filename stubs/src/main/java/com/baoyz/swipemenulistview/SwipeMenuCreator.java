// Small replacement for baoyz SwipeMenuListView (not served here): only the members the app calls.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
