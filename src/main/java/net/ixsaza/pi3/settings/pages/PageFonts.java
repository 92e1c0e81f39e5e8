/*
 * Builds the font size settings page: one untitled group with a row for each app view, and each
 * row is a combo that stores a percentage from 50 to 150 under its own preference key. A static
 * block builds the selectable sizes and their labels once, and every row shares them through
 * FontInitializer. FontInitializer also calls setNeedsRelaunch on the activity whenever a value
 * changes. The constructor adds the group and then calls refresh, which hides the action bar menu
 * and redraws the list.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;

public class PageFonts extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
  {
  
  private static final int SIZE_FROM = 50;
  private static final int SIZE_TO = 150;
  private static int FONT_SIZE_INC = 5;
  
  private static SparseArray<CharSequence> SIZE_LABELS_CS = new SparseArray<CharSequence>();
  
  /**
   * Static initializers run in text order, so FONT_SIZE_INC is already 5 here, and (150-50)/5+1
   * gives 21 slots.
   */
  private static final int SIZES[] = new int[(SIZE_TO-SIZE_FROM)/FONT_SIZE_INC+1];

  static
    {
    for( int i = SIZE_FROM; i <= SIZE_TO; i+=FONT_SIZE_INC )
      {
      // Maps each size to its slot, so 75 lands at (75-50)/5 = index 5. The labels below are keyed
      // by the size itself, not by the slot.
      SIZES[(i-SIZE_FROM)/FONT_SIZE_INC] = i;

      SpannableStringBuilder ssb = new SpannableStringBuilder();
      ssb.append( i+"%" ); //$NON-NLS-1$
      // Each label is drawn at its own scale, so "75%" shows at 0.75 of the normal text size.
      ssb.setSpan( new RelativeSizeSpan( i/100f ), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
      SIZE_LABELS_CS.put( i, ssb );
      }
    }

  public PageFonts( SettingsActivity activity, SettingsPage page )
    {
    super( activity, page );

    GroupedListItem item;
    
    // NS and KS are paired by index. The loop runs to NS.length, so KS must hold at least as many
    // keys or the loop throws.
    int NS[] = new int[]{
        R.string.view_agenda,
        R.string.view_month_grid,
        R.string.view_month,
        R.string.view_day_list,
        R.string.view_day_hour,
        R.string.view_calendar,
        R.string.view_task,
        R.string.view_contact,
        R.string.view_note,
        R.string.view_preview,
        R.string.view_search
        };
    
    String KS[] = new String[]{
        "fontAgendaP", //$NON-NLS-1$
        "fontMonthGridP", //$NON-NLS-1$
        "fontMonthP", //$NON-NLS-1$
        "fontDayListP", //$NON-NLS-1$
        "fontDayHourP", //$NON-NLS-1$
        "fontCalendarP", //$NON-NLS-1$
        "fontTaskP", //$NON-NLS-1$
        "fontContactP", //$NON-NLS-1$
        "fontNoteP", //$NON-NLS-1$
        "fontPreviewP", //$NON-NLS-1$
        "fontSearchP" //$NON-NLS-1$
        };
    
    GroupedListGroup items = new GroupedListGroup( this, null, null, false, false, null, null );

    for( int i=0; i < NS.length; i++ )
      {
      item = new GroupedListItem( 0, mParent.getString( NS[i] ), createInitializer( mParent, KS[i] ) );
      items.add( item );
      }

      mGroups.add( items );
    
    refresh();
    }

	@Override
  public int getPage()
    {
    return 9;
    }

  @Override
	public void refresh()
	  {
    this.mParent.mActionBar.hideMenu();
    
    notifyDataSetChanged();
	  }

	@Override
	public void itemSelected( int id )
	  {
	  }

  @Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	  {
	  }

  public static FontInitializer createInitializer( SettingsActivity parent, String key )
    {
    return new FontInitializer( parent, key );
    }
  
  /**
   * Shares the static SIZES and SIZE_LABELS_CS, so every view offers the same 21 choices.
   */
  private static class FontInitializer extends InitializerComboInt
    {
    SettingsActivity mParent;
    
    public FontInitializer( SettingsActivity parent, String key )
      {
      super( parent.getPrefs(), key, SIZES, SIZE_LABELS_CS );
      
      mParent = parent;
      }
    
    @Override
    protected void valueChanged()
      {
      // The relaunch is flagged before the base class handles the change.
      mParent.setNeedsRelaunch();
      super.valueChanged();
      }
    }
  
  }
