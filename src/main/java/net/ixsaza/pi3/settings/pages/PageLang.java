/*
 * Lists the app languages the user can choose from and stores the chosen language code in the
 * "appLanguage" preference. The constructor builds one untitled group with a row for each entry in
 * locales; each row carries its language code as the item's cookie. The constructor also registers
 * this adapter as the click listener of the page's list view. getView marks the row whose cookie
 * equals the stored preference, and onItemClick saves the clicked row's code and calls
 * onThemeChanged on the activity.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;

public class PageLang extends GroupedListAdapter implements AdapterView.OnItemClickListener, SettingsPage.SettingsPageAdapter
  {
  /**
   * Locale.ROOT comes first. Its language is empty, so it becomes the Default row and stores an
   * empty code.
   */
  static Locale locales[] = new Locale[]{
    Locale.ROOT,
    new Locale( "cs" ), //$NON-NLS-1$
    Locale.GERMAN,
    Locale.ENGLISH,
    Locale.FRENCH,
    new Locale( "ko" ), //$NON-NLS-1$
    new Locale( "nl" ), //$NON-NLS-1$
    new Locale( "pl" ), //$NON-NLS-1$
    new Locale( "ru" ), //$NON-NLS-1$
    new Locale( "es" ), //$NON-NLS-1$
    };
  
  SettingsActivity mParent;
  SettingsPage mPage;
  
  public PageLang( SettingsActivity activity, SettingsPage page )
    {
    super( activity, page.mListView, null );

    // Must be set before the loop below, because addLocale reads mParent to get the default label.
    mParent = activity;
    mPage = page;
    mPage.mListView.setOnItemClickListener( this );

    GroupedListGroup group;
    
    group = new GroupedListGroup( this, null, null, false, false, null, null );
    
    for( Locale l : locales )
      addLocale( group, l );
    
    mGroups.add( group );
    }
  
  @Override
  public int getPage()
    {
    return 17;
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

  private void addLocale( GroupedListGroup group, Locale locale )
    {
    String lang = locale.getLanguage();
    String name;
    
    if( TextUtils.isEmpty( lang ) )
      name = mParent.getString( R.string.label_default );
    else
      name = locale.getDisplayLanguage( locale );
    
    if( !TextUtils.isEmpty( name ) )
      name = ""+name.substring( 0, 1 ).toUpperCase( locale ) + name.substring( 1 ); //$NON-NLS-1$

    GroupedListItem item = new GroupedListItem( 0, name, lang );
    group.add( item );
    }
  
  @Override
  public View getView( int position, View convertView, ViewGroup parent )
    {
    View v = super.getView(position, convertView, parent);
    
    if( v instanceof ItemView )
      {
      ItemView itemView =(ItemView)v;
      Object tag = itemView.getItem().mCookie;
      if( tag != null && tag instanceof String )
        {
        String t = (String)tag;
        // equals is called on the cookie, so a null stored value leaves every row unmarked.
        itemView.setMarked( t.equals( Prefs.getInstance( mParent ).getString( "appLanguage" ) ) ); //$NON-NLS-1$
        }
      }
    
    return v;
    }

  @Override
  public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
    Object obj = getItem( position );

    // The type and cookie checks skip any position that is not a language row.
    if( obj instanceof GroupedListItem && ((GroupedListItem)obj).mCookie instanceof String )
      {
      String lang = (String)(((GroupedListItem)obj).mCookie);

      Prefs.getInstance( mParent ).setString( "appLanguage", lang ); //$NON-NLS-1$

      mParent.onThemeChanged();
      }
    }
  }
