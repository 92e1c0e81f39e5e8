/*
 * Turns a cursor of calendar instances into per-day color lists for a window of days. colors[i]
 * collects the colors of instances covering day startDay + i, created only for days that get a
 * color. Each row's color comes from the calendar info cache by calendar id, else from the row's
 * calendar color made opaque, and rows with no color are skipped. The cursor must use
 * EVENT_PROJECTION, whose column order the index constants follow.
 */
package net.ixsaza.pi3.data.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;

import java.util.ArrayList;

import net.ixsaza.pi3.prefs.CalendarInfoCache;

/**
 * This model represents the color of a calendar instance and the days it spans
 */
public class ModelInstanceColor {

    private final static String DISPLAY_AS_ALLDAY = "dispAllday";
    /**
     * Selects rows where the computed column in EVENT_PROJECTION is 1.
     */
    public final static String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";

    /**
     * The fifth column is computed: 1 when the instance is all-day or spans at least
     * DateUtils.DAY_IN_MILLIS; it is not read here.
     */
    public final static String[] EVENT_PROJECTION = new String[] {
    	Instances.CALENDAR_COLOR, 
    	Instances.CALENDAR_ID, 
        Instances.START_DAY, 
        Instances.END_DAY, 
        Instances.ALL_DAY + "=1 OR (" + Instances.END + "-" + Instances.BEGIN + ")>="
            + DateUtils.DAY_IN_MILLIS + " AS " + DISPLAY_AS_ALLDAY, };

    private static final int PROJECTION_COLOR_INDEX = 0;
    private static final int PROJECTION_CALENDAR_ID = 1;
    private static final int PROJECTION_START_DAY_INDEX = 2;
    private static final int PROJECTION_END_DAY_INDEX = 3;

    public int color;
    public int startDay;
    public int endDay;
    
    /**
     * Example: window 100..106 with seven slots and an instance on days 98..101; the index starts
     * at -2, days 98 and 99 are skipped, and days 100 and 101 land in slots 0 and 1.
     */
    public static void buildColorsFromCursor(ArrayList<Integer>[] colors, Cursor cEvents, Context ctx, int startDay, int endDay) {
        if (cEvents == null || colors == null) return;
        int count = cEvents.getCount();
        if (count == 0) return; 

        ModelInstanceColor color;
        // Reads from the cursor's current position, so it must sit before the first row to see
        // every instance.
        while(cEvents.moveToNext()) {
            color = generateColorFromCursor(ctx, cEvents);
            if(color.startDay > endDay || color.endDay < startDay) continue;
            if(color.color == 0) continue;
            
            int colorDayIndex = color.startDay - startDay;
            for(int day = color.startDay; day <= color.endDay; day++) {
            	// The bound uses colors.length, so days past the array are dropped even when
            	// inside startDay..endDay.
            	if(colorDayIndex >= 0 && colorDayIndex < colors.length) {
            		ArrayList<Integer> dayColors = colors[colorDayIndex];
            		if(dayColors == null) {
            			dayColors = new ArrayList<Integer>();
            			colors[colorDayIndex] = dayColors;
            		}
            		dayColors.add(color.color);
            	}
            	colorDayIndex++;
            }
        }
    }

    private static ModelInstanceColor generateColorFromCursor(Context ctx, Cursor cColors) {
        ModelInstanceColor color = new ModelInstanceColor();
        long calendarId = cColors.getLong(PROJECTION_CALENDAR_ID);
        
        // First try with the calendar id mapped color, then fall back to the cursor color
        color.color = CalendarInfoCache.getInstance(ctx).getColor(calendarId);
        if(color.color == 0) {
	        if(!cColors.isNull(PROJECTION_COLOR_INDEX)) {
	        	// The cursor color is forced opaque, for example 0x3366CC becomes 0xFF3366CC; a
	        	// null column leaves 0, which the caller skips.
	        	color.color = 0xFF000000|cColors.getInt(PROJECTION_COLOR_INDEX);
	        } else {
	        	color.color = 0;
	        }
        }
        color.startDay = cColors.getInt(PROJECTION_START_DAY_INDEX);
        color.endDay = cColors.getInt(PROJECTION_END_DAY_INDEX);
        return color;
    }

}
