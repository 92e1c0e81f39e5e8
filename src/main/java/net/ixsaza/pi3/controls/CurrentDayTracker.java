package net.ixsaza.pi3.controls;

/**
 *  Tracks the current day and month shown by a view.
 */
public interface CurrentDayTracker {
   int getCurrentDay();
   /**
    * Lets a caller move the tracked view to another month and year.
    */
   void setCurrentMonthYear(int month, int year);
}
