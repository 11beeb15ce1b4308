/*
 * Stand-in for the swipe-menu library, which no registry serves: builds the menu of each row.
 */
package com.swipemenu.swipelibrary;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
