/*
 * Lays out three panels with two nested FlexibleDividerViewGroup splits: the inner mSubGroup
 * divides children 0 and 1, and this group divides mSubGroup from child 2. The constructor creates
 * mSubGroup, and init must then receive two-element arrays to configure both dividers. Tracking
 * events from either divider funnel into tripleTrackingStarted and tripleTrackingFinished. A ratio
 * of 1 on either divider changes the other: on the outer one it lifts the inner max to 1, and on
 * the inner one it disables outer tracking. TripleRatio snapshots both ratios, and
 * TripleDividerHistory keeps a time-ordered, persisted list of them.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.TreeMap;

import junit.framework.Assert;

import net.ixsaza.pi3.prefs.RatioPrefs;

/**
 * A control group for a 3 panel UI.
 *
 */
public class TripleDividerViewGroup extends FlexibleDividerViewGroup {

    public TripleDividerViewGroup(Context context) {
        super(context);
        
        // Created through an overridable factory so subclasses can supply their own inner group.
        mSubGroup = subgroupCreator(context);
    }
    
    protected FlexibleDividerViewGroup subgroupCreator(Context ctx) {
        // Forwards the inner group's tracking events to the outer hooks; an inner ratio of 1 stops
        // the outer divider from tracking, and any other inner ratio allows it again.
        return new FlexibleDividerViewGroup(ctx) {

            protected void trackingStarted() {
                TripleDividerViewGroup.this.tripleTrackingStarted();
            }
            
            protected void trackingFinished() {
                TripleDividerViewGroup.this.tripleTrackingFinished();
            }
            
            public void setRatio(float ratio) {
                super.setRatio(ratio);
                
                TripleDividerViewGroup.this.setTrackingAllowed(ratio != 1);
            }
        };
    }

    @Override
    protected void trackingStarted() {
        tripleTrackingStarted();
    }
    
    @Override
    protected void trackingFinished() {
        tripleTrackingFinished();
    }
    
    /**
     * Empty hooks for subclasses; both dividers report here.
     */
    protected void tripleTrackingStarted() {
    }
    
    protected void tripleTrackingFinished() {
    }

    protected FlexibleDividerViewGroup mSubGroup;
    /**
     * The inner divider's configured max, restored whenever the outer ratio moves away from 1.
     */
    private float mSubMaxRatio;

    public void init(View[] children, Orientation[] orientations, float[] initialRatios,
            float[] minRatios,
            float[] maxRatios) {
        // Index 0 of each ratio array configures the inner divider (children 0 and 1), and index 1
        // configures the outer one (inner group and child 2). Each min and max must lie in [0,1]
        // with min <= max, otherwise an assertion fails.
        Assert.assertEquals(children.length, 3);
        Assert.assertEquals(orientations.length, 2);        
        Assert.assertEquals(initialRatios.length, 2);
        Assert.assertEquals(minRatios.length, 2);
        Assert.assertEquals(maxRatios.length, 2);
        
        for (int i = 0; i < minRatios.length; ++i) {
            Assert.assertTrue(minRatios[i] >= 0);
            Assert.assertTrue(minRatios[i] <= 1);
            
            Assert.assertTrue(maxRatios[i] >= 0);
            Assert.assertTrue(maxRatios[i] <= 1);
            
            Assert.assertTrue(minRatios[i] <= maxRatios[i]);
        }
        
        mSubMaxRatio = maxRatios[0];
        
        {
            final View[] children2 = {children[0], children[1]};
            mSubGroup.init(children2, orientations[0], initialRatios[0], minRatios[0], maxRatios[0]);
        }
        {
            // The inner group is configured first and then becomes the first child in this group's
            // own two-child init.
            final View[] children2 = {mSubGroup, children[2]};
            init(children2, orientations[1], initialRatios[1], minRatios[1], maxRatios[1]);
        }
    }
    
    public void setRatio(float ratio) {
        super.setRatio(ratio);
        // At an outer ratio of 1 the inner max is lifted to 1; otherwise it returns to
        // mSubMaxRatio. The inner min is kept either way.
        mSubGroup.setMinMaxRatio(mSubGroup.mMinRatio, ratio != 1 ? mSubMaxRatio : 1);
    }
    
    public TripleRatio getTripleRatio() {
        return new TripleRatio(this.mSubGroup.getRatio(), this.mRatio);
    }
    
    public void applyTripleRatio(TripleRatio ratio) {
        // Null is ignored. The outer ratio is applied first so the inner max is already adjusted
        // before the inner ratio is set.
        if (ratio != null) {
            this.setRatio(ratio.mRatio);
            this.mSubGroup.setRatio(ratio.mSubRatio);
        }
    }
    
    public static class TripleRatio {
        public TripleRatio(float subRatio, float ratio) {
            this.mSubRatio = subRatio;
            this.mRatio = ratio;
        }
        
        public float mSubRatio;
        public float mRatio;
        
        public boolean isVisible(int panel) {
            // Panel 0 needs both ratios non-zero, panel 1 needs a non-zero outer ratio and an
            // inner ratio other than 1, and panel 2 needs an outer ratio other than 1. For
            // example, (sub 0.5, outer 1) shows panels 0 and 1 only. Any other index returns
            // false.
            switch (panel) {
            case 0: return mRatio != 0 && mSubRatio != 0;
            case 1: return mRatio != 0 && mSubRatio != 1;
            case 2: return mRatio != 1;
            }
            return false;
        }
    }
    
    /**
     * Keyed by a millisecond timestamp, so iteration runs from oldest to newest.
     */
    public static class TripleDividerHistory extends TreeMap<Long, TripleRatio> {

        private String mSetting;
        private RatioPrefs mRatioPrefs;

        private static final int MAX_HISTORY = 9;
        private static final String SEP = ":";
        
        /**
         * Only instances built by load carry prefs and a key; one built straight from a string
         * never saves.
         */
        public static TripleDividerHistory load(RatioPrefs prefs, String setting) {
            String value = prefs.getString(setting);
            TripleDividerHistory result = new TripleDividerHistory(value);
            result.mRatioPrefs = prefs;
            result.mSetting = setting;
            return result;
        }
        
        private void save() {
            if (mRatioPrefs == null || mSetting == null) return;            
            mRatioPrefs.setString(mSetting, toString());
        }
        
        public TripleDividerHistory(String s) {
            super();
            
            // Parses time, sub ratio and ratio triples separated by ':'. For example,
            // "123:0.5:1.0:" gives one entry, because split drops the trailing empty part.
            if (!TextUtils.isEmpty(s)) {
                String[] parts = s.split(SEP);
                
                for (int i = 0; i < parts.length - 1; ) {
                    long time = Long.parseLong(parts[i++]);
                    float subRatio = Float.parseFloat(parts[i++]);
                    float ratio = Float.parseFloat(parts[i++]);

                    put(time, new TripleRatio(subRatio, ratio));
                }
            }
        }
        
        public String toString() {
            // Trims to the newest MAX_HISTORY (9) entries, oldest first, as a side effect of
            // serialising; each entry ends with SEP.
            while (size() > MAX_HISTORY) {
                remove(firstKey());
            }
            
            StringBuffer s = new StringBuffer();
            for (Long time : keySet()) {
                s.append(time);
                TripleRatio val = get(time);
                s.append(SEP);
                s.append(val.mSubRatio);
                s.append(SEP);
                s.append(val.mRatio);
                s.append(SEP);
            }
            return s.toString();
        }
        
        public void add(TripleRatio val) {
            long time = System.currentTimeMillis();
            // Moves the timestamp past any existing key, so two adds in the same millisecond keep
            // both entries in order; the result is then saved.
            while (containsKey(time)) {
                ++time;
            }
            
            put(time, val);
            
            save();
        }
        
        public void replace(TripleRatio wasVal, TripleRatio isVal) {
            // Removes every entry whose two ratios both equal wasVal's (compared with ==), walking
            // newest to oldest, then adds isVal as the newest entry.
            Long time = isEmpty() ? null : lastKey();
            while (time != null) {
                TripleRatio val = get(time);
                if (val.mRatio == wasVal.mRatio && val.mSubRatio == wasVal.mSubRatio) {
                    remove(time);
                }
                time = lowerKey(time);
            }
            add(isVal);
        }
        
        /**
         * Takes the newest entry that shows the panel and re-adds it with a fresh timestamp. With
         * no match a default is used instead, e.g. panel 2 gets (0, 0). An unknown panel index
         * returns null and adds nothing.
         */
        public TripleRatio getRecentWithVisible(int panel) {
            TripleRatio result = null;
            Long time = isEmpty() ? null : lastKey();
            
            while (time != null) {
                TripleRatio val = get(time);
                if (val.isVisible(panel)) {
                    result = val;
                    remove(time);
                    break;
                }
                time = lowerKey(time);
            }
            
            if (result == null) {
                switch (panel) {
                case 0: result = new TripleRatio(1, 1); break;
                case 1: result = new TripleRatio(0, 1); break;
                case 2: result = new TripleRatio(0, 0); break;
                }
            }
            
            if (result != null) {
                add(result);
            }
            
            return result;
        }        
    }
}
