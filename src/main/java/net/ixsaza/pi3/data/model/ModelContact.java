package net.ixsaza.pi3.data.model;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class ModelContact extends BaseModel {

	// projection for the main list query
	public static final String[] CONTACT_PROJECTION = new String[] {
	    Contacts._ID,
	    Contacts.DISPLAY_NAME,
	    Contacts.DISPLAY_NAME_ALTERNATIVE,
	    Contacts.STARRED,
	    Contacts.LAST_TIME_CONTACTED
	 };
	 
	// projection array should match the index constants below
	private static final int PRJ_ID = 0;
	private static final int PRJ_FIRST_LAST_NAME = 1;
	private static final int PRJ_LAST_FIRST_NAME = 2;
	private static final int PRJ_STARRED = 3;
	private static final int PRJ_LAST_CONTACT = 4;

	// variables that correspond to columns in the projection above
	public String mFirstLast;
	public String mLastFirst;
	public boolean mStarred;
	public long mLastContact;
	
	// label used for contacts without a name
	static String mNoNameString;
	
	public String getFirstLastName() {
		return mFirstLast;
	}
	
	public String getLastFirstName() {
		return mLastFirst;
	}
	
	public boolean isStarred() {
		return mStarred;
	}
	
	/**
	 * Returns the cached sort name for the id if there is one; the name passed in is then ignored.
	 * Empty or null names are returned unchanged and are not cached. Otherwise the first computed
	 * name for an id is stored in the map and reused on every later call.
	 */
	public static String getSortName(long id, HashMap<Long, String> map, String name) {
		if (map.containsKey(id)) {
			return map.get(id);
		} else if (!TextUtils.isEmpty(name)) {
			// A title is stripped only when a space or dot follows it. So "Dr. Smith" becomes
			// "Smith" after the trim below, while "Drew" and "Mrs Jones" are not cut by the "Dr"
			// or "Mr" entries.
			final String []titles = {"Dr", "Ms", "Miss", "Mrs", "Mr", "Master", "Rev", "Fr", "Atty", "Prof", "Hon", "Pres", "Gov", "Coach", "Ofc", "Esc"}; 
			for (String t : titles) {
				if (name.startsWith(t) && name.length() > t.length()
						&& (name.charAt(t.length()) == ' '
						|| name.charAt(t.length()) == '.')) {
					// The +1 drops the title and its single separator. Any further leading spaces
					// are removed by the trim.
					name = name.substring(t.length() + 1);
					break;
				}
			}
			name = name.trim();
			map.put(id, name);
		}
		
		return name;
	}

	@Override
	public String getUniqueId() {
		return String.valueOf(mId);
	}
	
	private ModelContact() {
		
	}
	
    public static BaseModel loadContact(Context ctx, long id) {
    	ArrayList<BaseModel> models = new ArrayList<BaseModel>();

        Cursor c = null;
        try {
        	c = ctx.getContentResolver().query(
        			Contacts.CONTENT_URI,
        			ModelContact.CONTACT_PROJECTION, Contacts._ID + "=" + id, null, null);

        	ModelContact.buildContactsFromCursor(models, c, ctx);
        } finally {
            if (c != null) {
            	c.close();
            }
        }
        
        // Null when no contact has this id.
        return models.size() > 0 ? models.get(0) : null;
    }
	
	/**
	 * Maps raw contact id to combined contact id. The map is empty if the query returns no cursor.
	 */
	public static HashMap<Long, Long> getRawContactIndex(Context ctx) {
		HashMap<Long, Long> rawToCombinedIndex = new HashMap<Long, Long>();
        Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.CONTACT_ID },
                null,
                null,
                null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					rawToCombinedIndex.put(c.getLong(0), c.getLong(1));
				} while(c.moveToNext());
			}
			c.close();
		}
		
		return rawToCombinedIndex;
	}
	
	/**
	 * Maps company name to combined contact ids. A contact whose several raw contacts share a
	 * company appears once per raw contact.
	 */
	public static HashMap<String, ArrayList<Long>> getOrgIndex(Context ctx, HashMap<Long, Long> rawToCombinedIndex) {
		HashMap<String, ArrayList<Long>> index = new HashMap<String, ArrayList<Long>>();

		// build raw contact to contact id index if one was not supplied
		if (rawToCombinedIndex == null) {
			rawToCombinedIndex = ModelContact.getRawContactIndex(ctx);
		}

		// load organization data rows of the raw contacts
        Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.RAW_CONTACT_ID, Data.DATA1 },
                Data.MIMETYPE + "=?",
                new String[] {Organization.CONTENT_ITEM_TYPE},
                null);
        if (c != null) {
        	if (c.moveToFirst()) {
        		do {
        			long rawId = c.getLong(0);
        			
        			// lookup combined id
        			if (rawToCombinedIndex.containsKey(rawId)) {
        				// get company name
        				String companyName = c.getString(1);
        				if (!TextUtils.isEmpty(companyName)) {
        					ArrayList<Long> idList;
        					if (index.containsKey(companyName)) {
        						idList = index.get(companyName);
        					} else {
        						// not in index, create entry
        						idList = new ArrayList<Long>();
        						index.put(companyName, idList);
        					}
        					
        					// add combined id to contact list hashmap
        					idList.add(rawToCombinedIndex.get(rawId));
        				}
        			}
        		} while(c.moveToNext());
        	}
        	
        	c.close();
        }
        
		return index;
	}
	
	/**
	 * Maps group title to combined contact ids. Only visible groups with non-empty titles are
	 * included, and groups that share a title are merged under one key.
	 */
	public static HashMap<String, ArrayList<Long>> getGroupIndex(Context ctx, HashMap<Long, Long> rawToCombinedIndex) {
		HashMap<String, ArrayList<Long>> index = new HashMap<String, ArrayList<Long>>();

		// build raw contact to contact id index if one was not supplied
		if (rawToCombinedIndex == null) {
			rawToCombinedIndex = ModelContact.getRawContactIndex(ctx);
		}

		// load groups
		HashMap<Long, String> idIndex = new HashMap<Long, String>();
		HashMap<String, String> sourceIndex = new HashMap<String, String>();
		getGroupIndex(ctx, idIndex, sourceIndex);
		
		// load the contact ids that belong to each group
        Cursor c = ctx.getContentResolver().query(
        		Data.CONTENT_URI,
        		new String[] {
        			Data.RAW_CONTACT_ID,
        			GroupMembership.GROUP_ROW_ID,
        			GroupMembership.GROUP_SOURCE_ID
        		},
                Data.MIMETYPE + "=?",
                new String[] {GroupMembership.CONTENT_ITEM_TYPE},
                null);
                
        if (c != null) {
        	// loop through query results building index map
        	if (c.moveToFirst()) {
        		do {
        			// get contact id
        			long rawId = c.getLong(0);
        			
        			// lookup combined id
        			if (rawToCombinedIndex.containsKey(rawId)) {
        				// try both the row id and source id columns for the name
        				String name = null;
        				if (!c.isNull(1)) {
        					long rowId = c.getLong(1);
        					if (idIndex.containsKey(rowId)) {
        						name = idIndex.get(rowId);
        					}
        				}
        				
        				// Source id is the fallback when the row id is null or names no known
        				// group.
        				if (name == null && !c.isNull(2)) {
        					String sourceId = c.getString(2);
        					if (sourceIndex.containsKey(sourceId)) {
        						name = sourceIndex.get(sourceId);
        					}
        				}
        				
        				// add to the index
        				if (!TextUtils.isEmpty(name)) {
        					ArrayList<Long> idList;
        					if (index.containsKey(name)) {
        						idList = index.get(name);
        					} else {
        						// not in index, create entry
        						idList = new ArrayList<Long>();
        						index.put(name, idList);
        					}
        					
        					// add combined id to contact list hashmap
        					idList.add(rawToCombinedIndex.get(rawId));
        				}
        			}
        		} while (c.moveToNext());
        	}
			c.close();
        }
        
		return index;
	}
	
	/**
	 * Fills idMap with group row id to title, and sourceMap with source id to title where a source
	 * id exists. Both cover visible, titled groups only.
	 */
	private static void getGroupIndex(Context ctx, HashMap<Long, String> idMap, HashMap<String, String> sourceMap) {
        Cursor c = ctx.getContentResolver().query(
        		ContactsContract.Groups.CONTENT_URI,
        		new String[] {
        			ContactsContract.Groups._ID,
        			ContactsContract.Groups.SOURCE_ID,
        			ContactsContract.Groups.TITLE
        		},
        		ContactsContract.Groups.GROUP_VISIBLE + "=1",
                null,
                null);
                
        if (c != null) {
        	// loop through query results building index map
        	if (c.moveToFirst()) {
        		do {
        			// get the group title
        			String title = c.getString(2);
        			
        			// save entry in both maps
        			if (!TextUtils.isEmpty(title)) {
            			long id = c.getLong(0);
            			String sourceId = c.getString(1);
            			idMap.put(id, title);
            			if (!TextUtils.isEmpty(sourceId)) {
            				sourceMap.put(sourceId, title);
            			}
        			}
        		} while (c.moveToNext());
        	}
			c.close();
        }
	}
	
	public static void loadContacts(Context context, ArrayList<BaseModel> mModels, ContactFilter filter) {
        Cursor c = null;
        try {
        	c = contactsQuery(context, CONTACT_PROJECTION,
                    0, 0, filter.getFilterSelection(), null, null);
        	buildContactsFromCursor(mModels, c, context);
        } finally {
            if (c != null) {
            	c.close();
            }
        }
	}
	
	public static void searchContacts(Context ctx, ArrayList<BaseModel> mModels, String searchStr, String fromIds) {
		Cursor c = null;
		try {
			// fix up search string so it can match numbers 
	    	if (searchStr.length() > 0 && Character.isDigit(searchStr.charAt(0))) {
	    		searchStr = "%" + searchStr;
	    	}

	    	// query the contact filter URI using the search string
			c = ctx.getContentResolver().query(
					Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchStr)),
					ModelContact.CONTACT_PROJECTION,
					null,
					null,
					(Prefs.getInstance(ctx).getInt("displayOrder") == 0 ? Contacts.DISPLAY_NAME : Contacts.DISPLAY_NAME_ALTERNATIVE) + " COLLATE NOCASE ASC");
			
			// save results into the model list
			ModelContact.buildContactsFromCursor(mModels, c, ctx);
		} catch (Exception e) {
			Log.e("PIA3", "Contact Search", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	// Used to filter all contact list results by the selected set of contact accounts
	// set via the Account Filter Preference
	static ModelContactAccount.ContactAccountFilter mCachedFilter = new ModelContactAccount.ContactAccountFilter(null);
	static String mCachedFilterSetting;
	
	/**
	 * The account filter object is cached statically and rebuilt only when the preference string
	 * changes. Its selection is ANDed with the caller's restriction.
	 */
	private final static Cursor contactsQuery(Context ctx, String []projection, int searchOpt, int searchField, String restriction, String[] selection, String sortOrder) {
		ContentResolver resolver = ctx.getContentResolver();

        // Check for cached filter object, if the filter ordinal parameter
		// string hasn't changed we can use the same filter object
        String filterParam = Prefs.getInstance(ctx).getString("appContactAccountFilter");
        if (!Utils.equals(filterParam, mCachedFilterSetting)) {
        	// create new account-based filter object with new filter ordinal string
        	mCachedFilterSetting = filterParam;
			mCachedFilter = new ModelContactAccount.ContactAccountFilter(filterParam); 
        }
        
        // Apply the filter string to the current selection restriction
        String accountSelection = mCachedFilter.toFilterString(ctx);
        if (accountSelection != null) {
        	if (TextUtils.isEmpty(restriction)) {
        		restriction = accountSelection;
        	} else {
            	// The parentheses keep any OR inside the caller's restriction from escaping the
            	// account condition.
            	restriction = "(" + restriction + ") AND " + accountSelection;
        	}
        }
				
		// Make the query.
		return resolver.query(Contacts.CONTENT_URI,
				projection,
				restriction,
				selection,
				sortOrder);
	}
	
	/**
	 * accountMap gets, for each contact id, the Account of its first raw contact with both a name
	 * and a type; later raw contacts do not replace it. Equal name/type pairs share one Account
	 * instance.
	 */
	public final static void loadContactAccounts(Context ctx, HashMap<Long,Account> accountMap, HashMap<Long,Long> rawMap) {
		// load contact accounts from Raw Contacts
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = resolver.query(
				RawContacts.CONTENT_URI,
				new String[] {
					RawContacts.CONTACT_ID,
					RawContacts.ACCOUNT_NAME,
					RawContacts.ACCOUNT_TYPE,
					RawContacts._ID},
				null,
				null,
				null);
		
		ArrayList<Account> accountList = new ArrayList<Account>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// get contact id
					long id = c.getLong(0);
					
					// add raw contact to raw-to-contact-id index
					if (rawMap != null) {
						// Filled for every raw contact, including those without valid account
						// fields.
						rawMap.put(c.getLong(3), id);
					}
					
					// check if account map contains an entry already
					if (!accountMap.containsKey(id)) {
						// get account properties
						String name = c.getString(1);
						String type = c.getString(2);
						
						// make sure account properties are valid
						if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
							// check for matching account in list
							boolean found = false;
							for (Account a : accountList) {
								if (a.name.equals(name) && a.type.equals(type)) {
									accountMap.put(id, a);
									found = true;
									break;
								}
							}
							
							if (!found) {
								Account a = new Account(name, type);
								accountList.add(a);
								accountMap.put(id, a);
							}
						}
					}
				} while(c.moveToNext());
			}
			
			c.close();
		}
	}
	
	
	/**
	 * Only the first non-empty given and family name seen for an id is kept. Later rows never
	 * overwrite them.
	 */
	public final static void loadNameIndex(Context ctx, HashMap<Long,Long> rawMap, HashMap<Long,String> firstMap, HashMap<Long,String> lastMap) {
		// load structured name rows from the DATA table
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = resolver.query(
				Data.CONTENT_URI,
				new String[] {
					Data.CONTACT_ID,
					StructuredName.GIVEN_NAME,
					StructuredName.FAMILY_NAME
				},
				Data.MIMETYPE + "=?",
				new String[] {StructuredName.CONTENT_ITEM_TYPE},
				null);
		if (c != null) {		
			while (c.moveToNext()) {
				// get contact id
				long id = c.getLong(0);
				
				// only add if id is present in the supplied index (it maps raw ids to contact ids)
				if (rawMap.containsValue(id)) {
					
					// save first name
					if (!firstMap.containsKey(id)) {
						// get first name and save to map if valid
						String first = c.getString(1);
						if (!TextUtils.isEmpty(first)) {
							firstMap.put(id, first);
						}
					}
					
					// save last name
					if (!lastMap.containsKey(id)) {
						// get last name and save to map if valid
						String last = c.getString(2);
						if (!TextUtils.isEmpty(last)) {
							lastMap.put(id, last);
						}
					}
				}
			}
			
			c.close();
		}
	}
	
	/**
	 * Reads forward with moveToNext from the cursor's current position, so the cursor must still
	 * be before its first row. Rows are appended to the list, and existing entries are kept.
	 */
	public static void buildContactsFromCursor(ArrayList<BaseModel> mModels, Cursor c, Context context) {
		if (c == null || mModels == null) {
			Log.e("PIA3", "buildContactsFromCursor: null cursor or null mModels list!");
			return;
		}
		
		int size = c.getCount();
		if (size == 0) {
			return;
		}
		
		// Loaded before any row is converted, because generateContactFromCursor substitutes this
		// label for empty names and would store null otherwise.
		if (mNoNameString == null) {
			mNoNameString = context.getResources().getString(R.string.label_no_name);
		}

		// go through contacts and build list
		while (c.moveToNext()) {
			// generate new contact
			ModelContact m = ModelContact.generateContactFromCursor(c);

			// add new contact
			mModels.add(m);
		}
	}
	
	/**
	 * Column indices assume the cursor was built with CONTACT_PROJECTION. Callers must query with
	 * that projection, or the fields are read from the wrong columns.
	 */
	private static ModelContact generateContactFromCursor(Cursor cursor) {
		ModelContact c = new ModelContact();
		
		// copy projection info from cursor
		c.mId = cursor.getLong(ModelContact.PRJ_ID);
		c.mFirstLast = cursor.getString(ModelContact.PRJ_FIRST_LAST_NAME);
		c.mLastFirst = cursor.getString(ModelContact.PRJ_LAST_FIRST_NAME);
		// STARRED is stored as an integer; any nonzero value counts as starred.
		c.mStarred = cursor.getInt(ModelContact.PRJ_STARRED) != 0;
		c.mLastContact = cursor.getLong(ModelContact.PRJ_LAST_CONTACT);

		// switch "no name" string if required
		if (TextUtils.isEmpty(c.mFirstLast)) {
			c.mFirstLast = mNoNameString;
		}
		if (TextUtils.isEmpty(c.mLastFirst)) {
			c.mLastFirst = mNoNameString;
		}
		
		return c;
	}
	
	/**
	 * ALL_FILTERS, ALL_ICONS and ALL_LABELS are parallel arrays; entries at the same index belong
	 * together, so keep them the same length and order.
	 */
	public static class ContactFilter {
		
		// values relating to contact filters
		public final static int FILTER_ALL = 3;
		public final static int FILTER_STARRED = 4;
		public final static int FILTER_GROUP = 2;
		public final static int FILTER_ORG = 1;
		
		// list of all valid filters
		public final static int[] ALL_FILTERS = {
			FILTER_ALL,
			FILTER_STARRED,
			FILTER_GROUP,
			FILTER_ORG
		};
		
		// list of icons for the valid filters
		public final static int[] ALL_ICONS = {
			R.drawable.icon_contact,
			R.drawable.icon_starred,
			R.drawable.icon_group,
			R.drawable.icon_org
		};
		
		// list of labels for the valid filters
		public final static int[] ALL_LABELS = {
			R.string.label_filter_contact_all,
			R.string.label_filter_contact_starred,
			R.string.label_group,
			R.string.label_org
		};
		
		// filter type
		int mType;
		
		// filter details
		ArrayList<String> mDetails;
		
		public int getType() {
			return mType;
		}
		
		public ArrayList<String> getDetails() {
			return mDetails;
		}
		
		public ContactFilter(int type) {
			this(type, null);
		}
		
		public ContactFilter(int type, String detail) {
			// save type
			mType = type;
			
			// create list and add details if provided
			mDetails = new ArrayList<String>();
			if (detail != null) {
				mDetails.add(detail);
			}
		}
		
		// filter format as follows: "<type>:<detail#1>,<detail#2>,..."
		public ContactFilter(String filter) {
			// split into two components, type and details
			String sub[] = filter.split(":");
			
			// parse out filter type
			mType = Integer.parseInt(sub[0]);
			
			// create list for details
			mDetails = new ArrayList<String>();

			// split details by comma and add them to detail list
			if (sub.length == 2 && sub[1] != null && sub[1].length() != 0) {
				// Details are split on commas, so a detail that itself contains a comma or colon
				// does not survive a toString round trip. A non-numeric type part above throws
				// NumberFormatException.
				String details[] = sub[1].split(",");
				for (String s : details) {
					mDetails.add(s);
				}
			}
		}
		
		/**
		 * Inverse of the string constructor. A type 2 filter with details "5" and "7" gives
		 * "2:5,7", and a filter with no details gives just "3".
		 */
		@Override
		public String toString() {
			if (mDetails.size() == 0) {
				return Integer.toString(mType);
			}
			return Integer.toString(mType) + ":" + TextUtils.join(",", mDetails);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ContactFilter) {
				ContactFilter filter = (ContactFilter)obj;
				// Details are compared as ordered lists, so the same details in a different order
				// are not equal.
				return (filter.mType == mType) && filter.mDetails.equals(mDetails);
			}
			
			return false;
		}
		
		public int getIcon() {
			return getIcon(mType);
		}
		
		public static int getIcon(int type) {
			for (int x = 0; x < ALL_FILTERS.length; x++) {
				if (ALL_FILTERS[x] == type) {
					return ALL_ICONS[x];
				}
			}
			
			// 0 is returned for a type not listed in ALL_FILTERS.
			return 0;
		}
		
		/**
		 * Returns null for an unknown type. With shorter set, only the detail is returned, but if
		 * there is no detail or the group is not found, the plain label is returned instead.
		 */
		public String getDescription(Context ctx, boolean shorter) {
			// search for filter label
			for (int x = 0; x < ALL_FILTERS.length; x++) {
				if (ALL_FILTERS[x] == mType) {
					// found filter, set equal to string resource
					String s = ctx.getString(ALL_LABELS[x]);

					// add filter-specific details to string, the short form shows the details only
					switch (mType) {
					case FILTER_GROUP:
						if (mDetails != null && mDetails.size() > 0) {
							// query the name of the group with the given group id
							// get group id
							String id = mDetails.get(0);
							
							// issue query for the specific group
			        		Cursor c = ctx.getContentResolver().query(
			        				Uri.withAppendedPath(Groups.CONTENT_URI, id),								// group URI with id
			        				new String[] { Groups.TITLE },												// group title
			        				null,																		// selection restriction string 
			        				null,																		// selection args
			        				null);
			        				                		
			        		// query returned proper results
			        		if (c != null) {
			        			// get group name from result
			            		if (c.moveToFirst()) {
			            			s = (shorter ? "" : s + ": ") + c.getString(0);
			            		}
			            		
			            		c.close();
			        		}
						}
						break;
						
					case FILTER_ORG:
						if (mDetails != null && mDetails.size() > 0) {
							s = (shorter ? "" : s + ": ") + mDetails.get(0);
						}
						break;
					}
					
					return s;
				}
			}
			
			return null;
		}
		
		public String getFilterSelection() {
			return getFilterSelection(mType, mDetails);
		}
		
		/**
		 * Returns a SQL selection on the Contacts table. FILTER_GROUP details are group row ids
		 * placed unquoted into an IN list, and FILTER_ORG uses only the first detail as the
		 * company name. An empty string means no restriction.
		 */
		public static String getFilterSelection(int type, ArrayList<String> details) {
			switch (type) {
			case ModelContact.ContactFilter.FILTER_GROUP: {
				// selection for contacts belonging to the selected groups
				StringBuffer s = new StringBuffer();
				
				// append contact id column being searched
				s.append(Contacts._ID);

				// append sub-query for selecting contact ids
				s.append(" IN (SELECT ");
				s.append(RawContacts.CONTACT_ID);
				s.append(" FROM view_raw_contacts WHERE ");
				s.append(RawContacts._ID);
				
				// append sub-query for selecting raw contact ids
				s.append(" IN (SELECT ");
				s.append(Data.RAW_CONTACT_ID);
				s.append(" FROM data WHERE mimetype_id=(SELECT _id FROM mimetypes WHERE mimetype='");
				s.append(GroupMembership.CONTENT_ITEM_TYPE);
				s.append("') AND ");
				s.append(GroupMembership.GROUP_ROW_ID);
				s.append(" IN (");
				s.append(TextUtils.join(",", details));
				s.append(")))");
				
				return s.toString();
			}
				
			case ModelContact.ContactFilter.FILTER_ORG:
				// make sure details are non-empty and formatted properly
				if (details.size() == 0) {
					// Always false, so an organization filter without a name matches no contacts.
					return "1 != 1";
				}

				// selection for contacts belonging to the selected organization
				StringBuffer s = new StringBuffer();
				
				// append contact id column being searched
				s.append(Contacts._ID);

				// append sub-query for selecting contact ids
				s.append(" IN (SELECT ");
				s.append(RawContacts.CONTACT_ID);
				s.append(" FROM view_raw_contacts WHERE ");
				s.append(RawContacts._ID);
				
				// append sub-query for selecting raw contact ids
				s.append(" IN (SELECT ");
				s.append(Data.RAW_CONTACT_ID);
				s.append(" FROM data WHERE mimetype_id=(SELECT _id FROM mimetypes WHERE mimetype='");
				s.append(Organization.CONTENT_ITEM_TYPE);
				s.append("') AND ");
				s.append(Organization.DATA1);
				s.append("='");
				// Single quotes are doubled for the SQL literal, so "O'Neil" is written as
				// 'O''Neil'.
				s.append(details.get(0).replace("'", "''"));
				s.append("'))");
				
				return s.toString();
				
			case ModelContact.ContactFilter.FILTER_STARRED:
				return Contacts.STARRED + "=1";
				
			case ModelContact.ContactFilter.FILTER_ALL:
				return "1 = 1";
				
			default:
				return "";
			}
		}
	}

	/**
	 * Returns each known account of this contact once, sorted. rawIds receives the id of every raw
	 * contact that matched a known account, so one account can contribute several ids; each
	 * account's mTag is the index in rawIds of its first raw contact.
	 */
	public ArrayList<ModelContactAccount> getAccounts(Context ctx, ArrayList<Long> rawIds) {
		// get all valid account types
		ArrayList<ModelContactAccount> allAccounts = new ArrayList<ModelContactAccount>();
		ModelContactAccount.loadAccounts(ctx, allAccounts);

		// load list of raw accounts for the selected contact
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = resolver.query(
				RawContacts.CONTENT_URI,
				new String[] {
					RawContacts.ACCOUNT_NAME,
					RawContacts.ACCOUNT_TYPE,
					RawContacts._ID
				},
				RawContacts.CONTACT_ID + "=" + mId,
				null,
				null);
		
		// search query for selected accounts
		ArrayList<ModelContactAccount> list = new ArrayList<ModelContactAccount>();
		SparseArray<ModelContactAccount> idList = new SparseArray<ModelContactAccount>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// get account values
					String name = c.getString(0);
					String type = c.getString(1);

					// make sure account properties are valid
					if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
						// search for matching account type 
						for (ModelContactAccount a : allAccounts) {
							// compare account names
							if (name.equals(a.mAccountName) && type.equals(a.mAccountType.mType)) {
								// search for match in list of already found account types
								boolean found = false;
								for (ModelContactAccount ma : list) {
									if (name.equals(ma.mAccountName) && type.equals(ma.mAccountType.mType)) {
										found = true;
										break;
									}
								}
								
								// add to list if no match
								if (!found) {
									a.mTag = rawIds != null ? rawIds.size() : 0;
									list.add(a);
								}

								// add the raw ids
								if (rawIds != null) {
									rawIds.add(c.getLong(2));
								}
								// Stop at the first known account matching this raw contact.
								break;
							}
						}
					}
				} while (c.moveToNext());
			}
			
			c.close();
		}
		
		// return only the selected accounts
		ModelContactAccount.sort(list);
		
		return list;
	}

    public Bitmap getPreviewPhoto(Context ctx) {
    	Bitmap bmp = getPhoto(ctx);
    	
    	if (bmp != null) {
        	// resize bitmap for preview size
    		final int PREVIEW_SIZE = Utils.scale(ctx, 48);
    		
    		// Scales so the longer side equals PREVIEW_SIZE while keeping the aspect ratio. For
    		// example, a 96x64 photo with a PREVIEW_SIZE of 48 gets factor 0.5 and becomes 48x32.
    		if (Math.max(bmp.getWidth(), bmp.getHeight()) != PREVIEW_SIZE) {
    			float factor = (float)PREVIEW_SIZE / (float)Math.max(bmp.getWidth(), bmp.getHeight());
    			
        		// create resized bitmap
        		bmp = Utils.getResizedBitmap(bmp,
        				(int)((float)bmp.getWidth() * factor),
        				(int)((float)bmp.getHeight() * factor));
    		}
    	}
    	
    	return bmp;
    }
	
    public Bitmap getPhoto(Context ctx) {
    	Bitmap b = null;
		
    	// create URI for the contact using the contact id
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mId);
		
		// create input stream from the URI
		InputStream input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), uri);
		
		// decode bitmap from stream if the photo exists and is not too large
		try {
			// Photos reporting 512000 or more available bytes are not decoded, and null is
			// returned. Decoding errors are logged and also give null.
			if (input != null && input.available() < 512000) {
				b = BitmapFactory.decodeStream(input);
			}
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}
		
		return b;
	}
}
