/*
 * Builds the grouped side list of note filters (fixed filters, one row per folder in a visible
 * calendar, one row per tag) and keeps a note-count badge for each row. Loading runs as a
 * ModelLoader request: processRequest queries folders and tags, swaps the three new groups in on
 * the UI thread, then computes counts into the badge maps and notifies again so rows redraw with
 * badges. The badge maps are written by the request and read in each row's onDraw, and both sides
 * synchronize on the map itself. A controller event of type 128 calls reloadData, and
 * setActiveFilter decides which row getView marks.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.BadgeDrawable;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

public class NoteFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {

    /**
     * Values given to setTag on the folders and tags groups; getEmptyGroupLabel compares against
     * them to pick the placeholder text for an empty group.
     */
    public static final int FOLDERS_GROUP_TAG = 101;
    public static final int TAGS_GROUP_TAG = 102;

    /**
     * Count badges keyed by folder id or tag id (the filter's details value); every put, remove
     * and get locks on the map because the load request fills it while rows draw from it.
     */
    HashMap<Long, Drawable> mFolderBadges = new HashMap<Long, Drawable>();
    HashMap<Long, Drawable> mTagBadges = new HashMap<Long, Drawable>();
    /**
     * Badges for the fixed filters, keyed by filter type; used for filters whose details value is
     * 0.
     */
    SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>();
    ModelNote.NoteFilter mActiveFilter;
    MainActivity mParent;
    float mScale;
    Drawable mPIDrawable;
    Drawable mToodledoDrawable;
    Drawable mEvernoteDrawable;

    /**
     * Registers for controller events, preloads the account icons and starts the first
     * asynchronous load, so rows appear only once that request posts its groups.
     */
    public NoteFilterListAdapter(MainActivity parent) {
        super(parent, null, "fontNoteP");
        mParent = parent;
        CalendarController.getInstance(parent).registerEventHandler(10, this);

        // Icons are 1.25 times the scaled item font size; for example, a scaled size of 16 px
        // gives 20 px icons.
        int drawableSize = (int)(Utils.scale(parent, ITEM_FONT_SIZE) * 1.25f);

        // Ratio of the item font size to 20, passed to every BadgeDrawable; a font size of 20
        // gives 1.0.
        mScale = ITEM_FONT_SIZE / 20.0f;
        mPIDrawable = Utils.loadAndResize(parent, R.drawable.icon_pi_online, drawableSize);
        // Alpha 128 draws the account icons at about half opacity next to the folder titles.
        mPIDrawable.setAlpha(128);
        mToodledoDrawable = Utils.loadAndResize(parent, R.drawable.icon_toodledo, drawableSize);
        mToodledoDrawable.setAlpha(128);
        mEvernoteDrawable = Utils.loadAndResize(parent, R.drawable.icon_evernote, drawableSize);
        mEvernoteDrawable.setAlpha(128);

        reloadData();
    }

    @Override
    protected void showMenu(View view, GroupedListGroup group, int x, int y) {
        if (group.mCookie instanceof ModelNote.NoteFilter) {
            ModelNote.NoteFilter filter = (ModelNote.NoteFilter) group.mCookie;

            ArrayList<CharSequence> items = new ArrayList<CharSequence>();
            ArrayList<Integer> cmds = new ArrayList<Integer>();
            Context ctx = mCtx;

            // type 1: folders, type 2: tags
            if (filter.getType() == ModelNote.NoteFilter.FILTER_FOLDER) {
                items.add(ctx.getString(R.string.menu_new_folder));
                cmds.add(6000);
                items.add(ctx.getString(R.string.menu_edit_folders));
                cmds.add(6001);
            } else if (filter.getType() == ModelNote.NoteFilter.FILTER_TAG) {
                items.add(ctx.getString(R.string.menu_new_tag));
                cmds.add(6002);
                items.add(ctx.getString(R.string.menu_edit_tags));
                cmds.add(6003);
            }

            // Any other filter type leaves the list empty, and then no popup is shown.
            if (items.size() != 0) {
                Point loc = new Point(x, y);
                // The touch point is relative to the header view and must be moved into the popup
                // wrapper's coordinate space before the menu is placed.
                Utils.translateCoordinates(loc, view, mParent.getPopupWrapper());
                PopupEngine.showPopupMenu(mParent.getPopupWrapper(),
                        Utils.toArrayCS(items), Utils.toArrayInt(cmds),
                        loc, PopupEngine.MenuDirection.UP_LEFT, mParent);
            }
        }
    }

    /**
     * Only queues the request; the groups change later, when processRequest posts to the UI
     * thread, not when this returns.
     */
    public void reloadData() {
        mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
    }

    public ModelNote.NoteFilter getActiveFilter() {
        return mActiveFilter;
    }

    public void setActiveFilter(ModelNote.NoteFilter filter) {
        mActiveFilter = filter;
        // Redraws so getView re-evaluates the marked state of every visible row.
        notifyDataSetChanged();
    }

    @Override
    protected int getEmptyGroupLabel(GroupedListGroup group) {
        if (group.getTag() == FOLDERS_GROUP_TAG) {
            return R.string.label_no_folders_configured;
        } else if (group.getTag() == TAGS_GROUP_TAG) {
            return R.string.label_no_tags_configured;
        }

        // Any other group, such as the untitled first group, gets 0.
        return 0;
    }

    public int getActivePosition() {
        // With no active filter this falls back to position 0.
        return (mActiveFilter != null) ? getFilterPosition(mActiveFilter) : 0;
    }

    public int getFilterPosition(ModelNote.NoteFilter curr) {
        // Finds the row whose cookie matches the given filter through getPositionByCookie.
        return getPositionByCookie(1, curr);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the marked flag is set to true or false on every call rather than
        // only for the active row.
        View ret = super.getView(position, convertView, parent);

        if (ret instanceof ItemView) {
            ItemView v = (ItemView) ret;
            v.setMarked(mActiveFilter != null && mActiveFilter.equals(((ItemView) ret).getItem().mCookie));
        }

        return ret;
    }

    @Override
    protected View createItemView() {
        // Rows draw their normal content first, then the count badge at the right edge, vertically
        // centred.
        return new ItemView(mListView.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                ModelNote.NoteFilter filter = (ModelNote.NoteFilter) getItem().mCookie;
                Drawable badge = null;

                // A nonzero details value is a folder or tag id and is looked up in the map for
                // its type; a details value of 0 means a fixed filter, looked up by type.
                if (filter.getDetails() != 0) {
                    if (filter.getType() == ModelNote.NoteFilter.FILTER_FOLDER) {
                        synchronized (mFolderBadges) { badge = mFolderBadges.get(filter.getDetails()); }
                    } else if (filter.getType() == ModelNote.NoteFilter.FILTER_TAG) {
                        synchronized (mTagBadges) { badge = mTagBadges.get(filter.getDetails()); }
                    }
                } else {
                    synchronized (mOtherBadges) { badge = mOtherBadges.get(filter.getType()); }
                }

                if (badge != null) {
                    int w = getMeasuredWidth();
                    int h = getMeasuredHeight();
                    int bh = badge.getIntrinsicHeight();

                    // For example, a 300x48 row with a 40x20 badge gets bounds (260, 14, 300, 34).
                    badge.setBounds(w - badge.getIntrinsicWidth(), (h - bh) / 2, w, (h + bh) / 2);
                    badge.draw(canvas);
                }
            }
        };
    }

    /**
     * Does all the content-resolver work inside the loader request, builds brand-new group objects
     * and touches mGroups only inside runOnUiThread, so the list never sees half-built groups.
     */
    public class FilterLoadRequest implements ModelLoader.LoadRequest {
        @Override
        public void processRequest(ModelLoader loader) {
            Context ctx = mCtx;
            ContentResolver cr = ctx.getContentResolver();

            final TreeGroupPrefs treePrefs = TreeGroupPrefs.getInstance(ctx);
            ThemePrefs theme = ThemePrefs.getInstance(ctx);
            int colorBg = theme.getColor(ThemePrefs.COLOR_BG_MAIN);
            int colorTxt = theme.getColor(ThemePrefs.COLOR_TEXT);

            // The fixed filters go in a group with no title and no cookie.
            final GroupedListGroup groupList = new GroupedListGroup(NoteFilterListAdapter.this, null, null,
                                                                    false, false, null, null);

            groupList.add(new GroupedListItem(R.drawable.icon_notes, ctx.getString(R.string.label_filter_note_all),
                                              colorTxt, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_ALL)));
            groupList.add(new GroupedListItem(R.drawable.icon_starred, ctx.getString(R.string.label_filter_starred),
                                              new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_STARRED)));
            groupList.add(new GroupedListItem(R.drawable.icon_today_tomorrow, ctx.getString(R.string.label_filter_note_today),
                                              colorTxt, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_TODAY)));
            groupList.add(new GroupedListItem(R.drawable.icon_voice, ctx.getString(R.string.label_filter_note_voice),
                                              colorTxt, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_VOICE)));

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The folders group carries a bare FILTER_FOLDER filter as its cookie, which showMenu
            // uses for the header menu; each group gets the tree prefs with its own key.
            final GroupedListGroup foldersGroup = new GroupedListGroup(NoteFilterListAdapter.this,
                                                                 ctx.getString(R.string.label_filter_folders),
                                                                 new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_FOLDER),
                                                                 true, true, treePrefs, "appNoteFilterCollapsedFolders");
            foldersGroup.setTag(FOLDERS_GROUP_TAG);
            // Only folders whose noteCalendarId refers to a visible calendar are listed, sorted
            // without regard to case.
            Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI,
                                new String[] { "_id", "folder_title", "account_type" },
                                "noteCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null,
                                "folder_title COLLATE NOCASE");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // One builder is reused for every row, so both text and spans are cleared
                        // to keep the previous folder's icon off this row.
                        builder.clear();
                        builder.clearSpans();
                        builder.append(c.getString(1));
                        if (!c.isNull(2)) {
                            // Two spaces follow the title, and the icon span replaces the last
                            // one: "Work" becomes "Work  " (length 6) and the span covers index 5
                            // to 6.
                            builder.append("  ");

                            // Mark the folder with the icon of its account type
                            Drawable d = null;
                            // Account types 1, 2 and 6 each pick one of the preloaded icons; any
                            // other type leaves d null, so only the spaces are added.
                            switch (c.getInt(2)) {
                                case 1: d = mPIDrawable;
                                    break;
                                case 2: d = mToodledoDrawable;
                                    break;
                                case 6: d = mEvernoteDrawable;
                                    break;
                            }

                            if (d != null) {
                                builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM),
                                                 builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // A SpannedString copy lets the item keep its own text and icon while the
                        // builder is cleared for the next row.
                        foldersGroup.add(new GroupedListItem(R.drawable.icon_folder, new SpannedString(builder),
                                                             colorTxt, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_FOLDER, c.getLong(0))));
                    } while (c.moveToNext());
                }
                c.close();
            }

            final GroupedListGroup tagsGroup = new GroupedListGroup(NoteFilterListAdapter.this,
                              ctx.getString(R.string.label_filter_tags),
                              new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_TAG),
                              true, true, treePrefs, "appNoteFilterCollapsedTags");
            tagsGroup.setTag(TAGS_GROUP_TAG);
            // All tags are listed, unlike folders, with no visibility condition.
            c = cr.query(PIContract.PITags.CONTENT_URI,
                         new String[] { "_id", "tag_title", "tag_color", "tag_icon" },
                         null, null, "tag_title COLLATE NOCASE");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // The tag title is prefixed with the tag's icon text from emojiToString.
                        GroupedListItem item = new GroupedListItem(R.drawable.icon_tag,
                                                          UtilsText.emojiToString(c.getString(3)) + c.getString(1),
                                                          new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_TAG, c.getLong(0)));
                        int tagColor = c.getInt(2);
                        // A tag colour equal to the background would make the icon invisible, so
                        // it is replaced by a contrast colour, and pure black or white is then
                        // softened to a dark or light grey.
                        if (tagColor == colorBg) {
                            tagColor = Utils.getContrastColor(tagColor);
                            if (tagColor == 0xFF000000) {
                                tagColor = 0xFFEEEEEE;
                            } else if (tagColor == 0xFFFFFFFF) {
                                tagColor = 0xFF222222;
                            }
                        }

                        item.mIconColor = tagColor;
                        tagsGroup.add(item);
                    } while (c.moveToNext());
                }
                c.close();
            }

            mParent.runOnUiThread(new Runnable() {
                public void run() {
                    // Jumping to the active filter happens only on the first load, so later
                    // reloads leave the user's scroll position alone.
                    boolean firstLoad = (mGroups.size() == 0);
                    mGroups.clear();

                    mGroups.add(groupList);
                    mGroups.add(foldersGroup);
                    mGroups.add(tagsGroup);

                    notifyDataSetChanged();

                    final int pos = getActivePosition();
                    if (mListView != null && firstLoad) {
                        // Posting waits until the list has laid out the new rows. It scrolls only
                        // when pos lies before the first visible row or at or after the last,
                        // which counts the often partly shown last row as off-screen.
                        mListView.post(new Runnable() {
                            public void run() {
                                if (mListView.getFirstVisiblePosition() > pos ||
                                    mListView.getLastVisiblePosition() <= pos)
                                {
                                    mListView.setSelection(pos);
                                }
                            }
                        });
                    }
                }
            });

            // Counts the visible notes for each fixed filter by wrapping its selection and adding
            // visible=1; a zero count deletes the badge so an old number disappears.
            for(int filter : new int[] { ModelNote.NoteFilter.FILTER_ALL, ModelNote.NoteFilter.FILTER_TODAY, ModelNote.NoteFilter.FILTER_VOICE, ModelNote.NoteFilter.FILTER_STARRED } ) {
                c = cr.query(PIContract.PINotes.CONTENT_URI,
                             new String[] { "count(*)" },
                             "("+ModelNote.NoteFilter.getFilterSelection(filter, 0L)+") AND visible=1", null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        String txt = c.getString(0);
                        // The count string is tested by its first character, so "0" means no badge
                        // and any other count shows its text.
                        if (txt.charAt(0) != '0') {
                            BadgeDrawable badge = new BadgeDrawable(ctx, txt, mScale, true);
                            synchronized (mOtherBadges) { mOtherBadges.put(filter, badge); }
                        } else {
                            synchronized (mOtherBadges) { mOtherBadges.delete(filter); }
                        }
                    }
                    c.close();
                }
            }

            // Per-folder and per-tag counts come from the provider's stats URIs, keyed by the id
            // column named here.
            addGroupedBadge(cr, mFolderBadges, PIContract.PINotes.STATS_FOLDERS_URI, "statsFolderId");
            addGroupedBadge(cr, mTagBadges, PIContract.PINotes.STATS_TAGS_URI, "statsTagId");

            // The first update filled what was visible.  Now, update with number counts.
            mParent.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void skipRequest(ModelLoader loader) {
        }
    }

    /**
     * Reads (id, count) rows from a stats URI, skipping id 0, and for each row stores a badge
     * under that id or removes the entry when the count starts with '0'.
     */
    private void addGroupedBadge(ContentResolver cr, HashMap<Long, Drawable> map, Uri uri, String idField) {
        Cursor c = cr.query(uri,
                            new String[] { idField, "statsCount" },
                            idField+"!= 0", null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Long fldId = c.getLong(0);
                    String txt = c.getString(1);
                    if (txt.charAt(0) != '0') {
                        BadgeDrawable badge = new BadgeDrawable(mParent, txt, mScale, true);
                        synchronized (map) { map.put(fldId, badge); }
                    } else {
                        synchronized (map) { map.remove(fldId); }
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    @Override
    public long getSupportedEventTypes() {
        // Subscribes to event type 128, the same value handleEvent checks.
        return 128L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo info) {
        if (info.eventType == 128L) {
            reloadData();
        }
    }

}
