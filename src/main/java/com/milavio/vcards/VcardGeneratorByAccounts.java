/*
 * Reads the device's contacts through the Android contacts provider, groups the raw contacts by
 * their owning account, and renders each one as vCard 3.0 text. start() first builds the account
 * table and the set of visible raw-contact ids, then runs one query per data kind, such as name,
 * phone or photo. Each query folds its rows into a shared id-to-Vcard map through
 * getOrCreateVcard. At the end the cards are regrouped per account. The visibleContactsOnly flag
 * is read by every loader and by the grouping step, so it must be set before start();
 * createVcardString can then serialize any returned card on its own.
 */
package com.milavio.vcards;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import androidx.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Pattern;

public class VcardGeneratorByAccounts
{
	/**
	 * Used for content-resolver queries, resource-based type labels, the package manager and the
	 * PRODID line.
	 */
	private Context context;
	/**
	 * Raw contact id to the card being assembled; it is filled by every loader and read by
	 * getVcardsByAccount.
	 */
	private HashMap<Long, Vcard> vcardsById;
	/**
	 * Raw contact ids belonging to an account that has a visible group or visible ungrouped
	 * contacts; the map is used only as a set, with each key mapped to itself.
	 */
	private HashMap<Long, Long> visibleContactIds;
	/**
	 * Keyed by account type and account name joined with "_", so one Account object collects all
	 * raw contacts of that account.
	 */
	private HashMap<String, Account> accountsByKey;
	/**
	 * When true, each data query also requires IN_VISIBLE_GROUP = 1, rows of raw contacts outside
	 * visibleContactIds are dropped, and hidden accounts are left out of the result.
	 */
	private boolean visibleContactsOnly;

	/**
	 * Filtering by visibility is on until setVisibleContactsOnly(false) is called.
	 */
	public VcardGeneratorByAccounts(Context context)
	{
		this.context = context;
		visibleContactsOnly = true;
	}

	/**
	 * Takes effect only for calls to start() made after it, since every loader reads the flag
	 * while it runs.
	 */
	public void setVisibleContactsOnly(boolean visibleContactsOnly)
	{
		this.visibleContactsOnly = visibleContactsOnly;
	}

	/**
	 * Each call rebuilds all maps from scratch in loadAccounts, so calling start() again returns a
	 * fresh snapshot rather than adding to the previous one.
	 */
	public HashMap<Account, ArrayList<Vcard>> start()
	{
		// Must run first: it creates vcardsById and visibleContactIds, which every later loader
		// reads or writes, and it fills accountsByKey for the final grouping.
		loadAccounts();
		loadNames();
		loadPhones();
		loadEmails();
		loadOrganizations();
		loadNotes();
		loadAddresses();
		loadEvents();
		loadUrls();
		loadIms();
		loadRelations();
		loadNicknames();
		loadPhotos();
		// Only raw contacts that received at least one data row have a Vcard, so contacts with no
		// loaded data never appear in the result.
		return getVcardsByAccount();
	}

	/**
	 * Events of birthday type fill the single birthday slot, and a later birthday row for the same
	 * contact replaces an earlier one; every other event is appended to the card's event list.
	 */
	private void loadEvents()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Event.START_DATE,
					ContactsContract.CommonDataKinds.Event.TYPE,
					ContactsContract.CommonDataKinds.Event.LABEL,
			};
			String mimeType = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			// Any exception in the loop, including from a null cursor, is printed and ends this
			// loader; cards already updated keep their data, and the finally block still closes
			// the cursor.
			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String startDate = c.getString(1);
				int typeId = c.getInt(2);
				String typeLabel = c.getString(3);
				boolean isBirthday = false;
				// An event type that matches none of the cases keeps the default "Other".
				String type = "Other";
				switch (typeId)
				{
					case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
						type = "Anniversary";
						break;
					case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
						type = "Birthday";
						isBirthday = true;
						break;
					case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
						type = "Other";
						break;
					// A custom event takes its user label as the type, and that label may be null,
					// in which case obj.type is not set.
					case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
						type = typeLabel;
						break;
				}

				Event obj = new Event();
				if (startDate != null)
				{
					obj.date = startDate;
				}
				if (type != null)
				{
					obj.type = type;
				}

				Vcard vcard = getOrCreateVcard(contactId);
				if (isBirthday)
				{
					vcard.birthday = obj;
				}
				else
				{
					vcard.addEvent(obj);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

	}

	/**
	 * Photos are read from the DATA15 blob column, and the last photo row of a raw contact wins.
	 */
	private void loadPhotos()
	{
		Cursor c = null;
		try
		{
			String[] projection = {Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Photo.DATA15};
			String mimeType = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				byte[] rawAvatar = c.getBlob(1);
				if (rawAvatar != null)
				{
					// NO_WRAP keeps the whole base64 text on one line, which matters because
					// createVcardString writes it as a single PHOTO property with no line folding.
					String data = Base64.encodeToString(rawAvatar, Base64.NO_WRAP);
					getOrCreateVcard(contactId).photo = data;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Nickname is single-valued on the card, so with several nickname rows the last one read is
	 * kept; null names are ignored.
	 */
	private void loadNicknames()
	{
		Cursor c = null;
		try
		{
			String[] projection = {Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Nickname.NAME};
			String mimeType = ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String data = c.getString(1);
				if (data != null)
				{
					getOrCreateVcard(contactId).nickName = data;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Relation rows are appended in cursor order, each with its related name and a type label.
	 */
	private void loadRelations()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Relation.NAME,
					ContactsContract.CommonDataKinds.Relation.TYPE,
					ContactsContract.CommonDataKinds.Relation.LABEL,
			};
			String mimeType = ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String name = c.getString(1);
				int type = c.getInt(2);
				String label = c.getString(3);
				// A positive type is replaced by the platform's localized label for that relation
				// type; type 0, the custom type, keeps the user-entered LABEL.
				if (type > 0)
				{
					label = ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), type, "").toString();
				}
				Relation obj = new Relation();
				if (name != null)
				{
					obj.name = name;
				}
				if (label != null)
				{
					obj.type = label;
				}
				getOrCreateVcard(contactId).addRelation(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * IM rows keep the handle and a protocol name; createVcardString later skips entries where
	 * either is still null.
	 */
	private void loadIms()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Im.DATA,
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
			};
			String mimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String data = c.getString(1);
				int type = c.getInt(2);
				String label = c.getString(3);
				// Protocol values of 0 and up are replaced by the platform protocol label.
				// For PROTOCOL_CUSTOM, CUSTOM_PROTOCOL is kept as read.
				if (type >= 0)
				{
					label = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "").toString();
				}
				Im obj = new Im();
				if (data != null)
				{
					// The handle field holds the IM handle (DATA) and type holds the protocol
					// label. createVcardString writes type as X-SERVICE-TYPE and handle as the
					// value.
					obj.handle = data;
				}
				if (label != null)
				{
					obj.type = label;
				}
				getOrCreateVcard(contactId).addIm(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * URLs are appended as read, null included; null entries are skipped only later, in
	 * createVcardString.
	 */
	private void loadUrls()
	{
		Cursor c = null;
		try
		{
			String[] projection = {Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Website.URL};
			String mimeType = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String data = c.getString(1);
				getOrCreateVcard(contactId).addUrl(data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Each postal row becomes one Address; only non-null columns are copied, so absent parts stay
	 * unset and render as empty fields.
	 */
	private void loadAddresses()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.StructuredPostal.CITY,
					ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
					ContactsContract.CommonDataKinds.StructuredPostal.REGION,
					ContactsContract.CommonDataKinds.StructuredPostal.STREET,
					ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
			};
			String mimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String city = c.getString(1);
				String country = c.getString(2);
				String region = c.getString(3);
				String street = c.getString(4);
				String postCode = c.getString(5);
				int type = c.getInt(6);
				String label = c.getString(7);
				// As with phones and emails, a positive type becomes the localized platform label
				// and the custom type 0 keeps the stored LABEL; for example, a home address row
				// yields the resource label for home.
				if (type > 0)
				{
					label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, "").toString();
				}
				Address obj = new Address();
				if (city != null)
				{
					obj.city = city;
				}
				if (country != null)
				{
					obj.country = country;
				}
				if (region != null)
				{
					obj.region = region;
				}
				if (street != null)
				{
					obj.street = street;
				}
				if (postCode != null)
				{
					obj.postCode = postCode;
				}
				if (label != null)
				{
					obj.type = label;
				}
				getOrCreateVcard(contactId).addAddress(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Note is single-valued on the card; the last non-null note row of a raw contact wins.
	 */
	private void loadNotes()
	{
		Cursor c = null;
		try
		{
			String[] projection = {Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Note.NOTE};
			String mimeType = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String note = c.getString(1);
				if (note != null)
				{
					getOrCreateVcard(contactId).note = note;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Only one organization per card is kept, and a later row replaces the whole object, not just
	 * its non-null fields.
	 */
	private void loadOrganizations()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Organization.COMPANY,
					ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
					ContactsContract.CommonDataKinds.Organization.TITLE
			};
			String mimeType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String company = c.getString(1);
				String department = c.getString(2);
				String title = c.getString(3);
				Organization org = new Organization();
				if (company != null)
				{
					org.company = company;
				}
				if (department != null)
				{
					org.department = department;
				}
				if (title != null)
				{
					org.title = title;
				}
				getOrCreateVcard(contactId).organization = org;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Email rows become entries with address and label; rows with a positive type get the
	 * localized label, custom rows keep LABEL.
	 */
	private void loadEmails()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Email.DATA,
					ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.LABEL,
			};
			String mimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String email = c.getString(1);
				int type = c.getInt(2);
				String label = c.getString(3);
				// getTypeLabel is passed an empty default label, so a built-in type always
				// resolves through resources and never through the row's LABEL.
				if (type > 0)
				{
					label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "").toString();
				}
				Email obj = new Email();
				if (email != null)
				{
					obj.address = email;
				}
				if (label != null)
				{
					obj.type = label;
				}
				getOrCreateVcard(contactId).addEmail(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Phone rows follow the same pattern as emails: number plus a label derived from TYPE or, for
	 * custom type 0, from LABEL.
	 */
	private void loadPhones()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LABEL,
			};
			String mimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && !visibleContactIds.containsKey(contactId))
				{
					continue;
				}
				String number = c.getString(1);
				int type = c.getInt(2);
				String label = c.getString(3);
				if (type > 0)
				{
					label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
				}
				Phone obj = new Phone();
				if (number != null)
				{
					obj.number = number;
				}
				if (label != null)
				{
					obj.type = label;
				}
				getOrCreateVcard(contactId).addPhone(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Loaded first among the data kinds, so in the usual case it creates the Vcard for each raw
	 * contact that has a structured name.
	 */
	private void loadNames()
	{
		Cursor c = null;
		try
		{
			String[] projection = {
					Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PREFIX,
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
			};
			String mimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			String selection = buildContactsSelection();
			String[] args = {mimeType};

			c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, null);

			while (c.moveToNext())
			{
				long contactId = c.getLong(0);
				if (visibleContactsOnly && (!visibleContactIds.containsKey(contactId)))
				{
					continue;
				}
				String displayName = c.getString(1);
				String prefix = c.getString(2);
				String given = c.getString(3);
				String middle = c.getString(4);
				String family = c.getString(5);
				String suffix = c.getString(6);
				String phoneticGiven = c.getString(7);
				String phoneticFamily = c.getString(8);

				StructuredName sn = new StructuredName();
				if (displayName != null)
				{
					sn.displayName = displayName;
				}
				if (prefix != null)
				{
					sn.prefix = prefix;
				}
				if (given != null)
				{
					sn.given = given;
				}
				if (middle != null)
				{
					sn.middle = middle;
				}
				if (family != null)
				{
					sn.family = family;
				}
				if (suffix != null)
				{
					sn.suffix = suffix;
				}
				if (phoneticGiven != null)
				{
					sn.phoneticGiven = phoneticGiven;
				}
				if (phoneticFamily != null)
				{
					sn.phoneticFamily = phoneticFamily;
				}
				// A raw contact with several name rows keeps the last one read.
				getOrCreateVcard(contactId).name = sn;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

	}

	/**
	 * Three queries run in order: visible groups, then accounts whose ungrouped contacts are
	 * visible, then all raw contacts. The first two only build the visibility key set, and the
	 * third uses it to mark raw contacts and accounts.
	 */
	private void loadAccounts()
	{
		Cursor accountsCurser = null;
		vcardsById = new HashMap<>();
		visibleContactIds = new HashMap<>();
		accountsByKey = new HashMap<>();
		// Used as a set of "type_name" keys, for example type "t.x" and name "n" give "t.x_n";
		// both visibility sources add to the same set, so a key seen twice is stored once.
		HashMap<String, String> visibleIds = new HashMap<>();

		String proj[] = {ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE};

		// Accounts that have at least one visible group
		try
		{
			Uri groupURI = ContactsContract.Groups.CONTENT_SUMMARY_URI;
			// The selection is built as the literal text "group_visible = 1"-style SQL with no
			// arguments, so only groups flagged visible are returned.
			String sel = String.format("%s = 1", ContactsContract.Groups.GROUP_VISIBLE);

			accountsCurser = context.getContentResolver().query(groupURI, proj, sel, null, null);
			while (accountsCurser.moveToNext())
			{
				String accountName = accountsCurser.getString(0);
				String accountType = accountsCurser.getString(1);
				String key = accountType + "_" + accountName;
				visibleIds.put(key, key);
			}
		}
		catch (Exception e)
		{
			Logger.e("Simpler", e);
		}
		finally
		{
			if (accountsCurser != null)
			{
				accountsCurser.close();
			}
		}

		// Accounts whose ungrouped contacts are visible
		try
		{
			Uri preGroupURI = ContactsContract.Settings.CONTENT_URI;
			String preSel = String.format("%s = 1", ContactsContract.Settings.UNGROUPED_VISIBLE);

			accountsCurser = context.getContentResolver().query(preGroupURI, proj, preSel, null, null);
			while (accountsCurser.moveToNext())
			{
				String accountName = accountsCurser.getString(0);
				String accountType = accountsCurser.getString(1);
				String key = accountType + "_" + accountName;
				visibleIds.put(key, key);
			}
		}
		catch (Exception e)
		{
			if (e.getMessage() != null)
			{
				Log.e("Simpler", e.getMessage());
			}
		}
		finally
		{
			if (accountsCurser != null)
			{
				accountsCurser.close();
			}
		}

		// Runs even if the two visibility queries failed; then visibleIds is empty, and with
		// filtering on, no raw contact counts as visible.
		try
		{
			Uri uri = ContactsContract.RawContacts.CONTENT_URI;
			proj = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
			// Sorting by display name fixes the order in which raw contact ids reach each Account.
			String sort = ContactsContract.Contacts.DISPLAY_NAME;

			accountsCurser = context.getContentResolver().query(uri, proj, null, null, sort);
			while (accountsCurser.moveToNext())
			{
				long id = accountsCurser.getLong(0);
				String accountName = accountsCurser.getString(1);
				String accountTypePackage = accountsCurser.getString(2);

				// Raw contacts without an account name or type are skipped, so they get no Account
				// and never reach the result.
				if (accountName == null || accountTypePackage == null)
				{
					continue;
				}

				String key = accountTypePackage + "_" + accountName;

				// Marks this raw contact as visible, which the data loaders check row by row when
				// visibleContactsOnly is set.
				if (visibleIds.containsKey(key))
				{
					visibleContactIds.put(id, id);
				}

				// An Account is created only the first time its key appears; later raw contacts of
				// the same account only add their id.
				Account account = accountsByKey.get(key);
				if (account == null)
				{
					PackageManager pm = context.getPackageManager();
					// The authenticator list is fetched once per new account, and its label
					// resource gives a human-readable account type; if no authenticator matches or
					// the label is missing, the type stays "".
					AuthenticatorDescription[] list = AccountManager.get(context).getAuthenticatorTypes();
					AuthenticatorDescription item = findAuthenticatorDescription(accountTypePackage, list);
					String accountType = "";
					if (item != null)
					{
						CharSequence tmp = pm.getText(item.packageName, item.labelId, null);
						if (tmp != null)
						{
							accountType = tmp.toString();
						}
					}
					String email = "";
					// The account name is used as its email only when the whole name matches the
					// platform email pattern; otherwise email stays "".
					Pattern patternEmail = Patterns.EMAIL_ADDRESS;
					if (patternEmail.matcher(accountName).matches())
					{
						email = accountName;
					}
					account = new Account();
					account.name = accountName;
					account.packageName = accountTypePackage;
					account.key = key;
					// Copied from the same key set used for visibleContactIds, so an account and
					// its raw contacts agree on visibility.
					account.visible = visibleIds.containsKey(key);
					account.email = email;
					account.type = accountType;
					accountsByKey.put(key, account);
				}
				// Every raw contact with a non-null account name and type is registered with its
				// account, visible or not; filtering happens later.
				account.addId(id);
			}
		}
		catch (Exception e)
		{
			Logger.e("Simpler", e);
		}
		finally
		{
			if (accountsCurser != null)
			{
				accountsCurser.close();
			}
		}
	}

	/**
	 * Returns the first authenticator whose type string equals the account type, or null when none
	 * matches or the loop throws.
	 */
	private static AuthenticatorDescription findAuthenticatorDescription(String packageName, AuthenticatorDescription[] list)
	{
		try
		{
			for (AuthenticatorDescription ad : list)
			{
				if (ad.type.equals(packageName))
				{
					return ad;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the result map: one list of cards per account, holding the Vcard found for each of
	 * its raw contact ids.
	 */
	private HashMap<Account, ArrayList<Vcard>> getVcardsByAccount()
	{
		HashMap<Account, ArrayList<Vcard>> vcardsByAccount = new HashMap<>();
		Collection<Account> list = accountsByKey.values();
		for (Account account : list)
		{
			// With filtering on, a hidden account is dropped even if some of its raw contacts have
			// cards.
			if (visibleContactsOnly && !account.visible)
			{
				continue;
			}
			ArrayList<Long> ids = account.ids;
			if (ids == null || ids.isEmpty())
			{
				continue;
			}
			ArrayList<Vcard> vcards = new ArrayList<>();
			for (long id : ids)
			{
				// An id has no card when none of its data rows were loaded, for example when the
				// row-level visibility check skipped it.
				Vcard vcard = vcardsById.get(id);
				if (vcard != null)
				{
					vcards.add(vcard);
				}
			}
			// Accounts that end up with no cards are left out, so every entry in the returned map
			// holds at least one Vcard.
			if (!vcards.isEmpty())
			{
				vcardsByAccount.put(account, vcards);
			}
		}
		return vcardsByAccount;
	}

	/**
	 * Writes properties in a fixed order: name, nickname, phones, emails, organization, addresses,
	 * note, URLs, IMs, relations, birthday, other events, and photo. Each property ends with "\n".
	 */
	public String createVcardString(Vcard vcard)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCARD\n");
		sb.append("VERSION:3.0\n");
		// PRODID combines the app name and version supplied by PackageLogic and SettingsLogic.
		sb.append(String.format("PRODID:-//%s//%s//Android\n", PackageLogic.getInstance().getAppName(context), SettingsLogic.getInstance().getSimplerVersion(context)));

		StructuredName name = vcard.name;
		if (name != null)
		{
			// N is always written as five fields when a name exists, with null parts as empty
			// strings; for example family "Doe" and given "Ann" alone give "N:Doe;Ann;;;".
			sb.append(String.format("N:%s;%s;%s;%s;%s\n", escapeValue(name.family), escapeValue(name.given), escapeValue(name.middle), escapeValue(name.prefix), escapeValue(name.suffix)));
			if (name.displayName != null)
			{
				sb.append(String.format("FN:%s\n", escapeValue(name.displayName)));
			}
			if (name.phoneticGiven != null)
			{
				sb.append(String.format("X-PHONETIC-FIRST-NAME:%s\n", escapeValue(name.phoneticGiven)));
			}
			if (name.phoneticFamily != null)
			{
				sb.append(String.format("X-PHONETIC-LAST-NAME:%s\n", escapeValue(name.phoneticFamily)));
			}
		}

		if (vcard.nickName != null && !vcard.nickName.isEmpty())
		{
			sb.append(String.format("NICKNAME:%s\n", escapeValue(vcard.nickName)));
		}

		ArrayList<Phone> phones = vcard.phones;
		if (phones != null)
		{
			for (Phone numberObj : phones)
			{
				String number = numberObj.number;
				String type = numberObj.type;
				// An entry missing either its number or its type label is dropped entirely rather
				// than written without a TYPE.
				if (number == null || type == null)
				{
					continue;
				}
				sb.append(String.format("TEL;TYPE=%s:%s\n", escapeValue(type), escapeValue(number)));
			}
		}

		ArrayList<Email> emails = vcard.emails;
		if (emails != null)
		{
			for (Email emailObj : emails)
			{
				String email = emailObj.address;
				String type = emailObj.type;
				if (email == null || type == null)
				{
					continue;
				}
				sb.append(String.format("EMAIL;TYPE=%s:%s\n", escapeValue(type), escapeValue(email)));
			}
		}

		Organization organization = vcard.organization;
		if (organization != null)
		{
			// ORG is written when either company or department is set; a missing part becomes an
			// empty field, as in "ORG:Acme;".
			if (organization.company != null || organization.department != null)
			{
				sb.append(String.format("ORG:%s;%s\n", escapeValue(organization.company), escapeValue(organization.department)));
			}
			if (organization.title != null)
			{
				sb.append(String.format("TITLE:%s\n", escapeValue(organization.title)));
			}
		}
		ArrayList<Address> addresses = vcard.addresses;
		// Item group index, shared by all grouped properties of the card
		int groupCount = 0;
		if (addresses != null)
		{
			for (Address addressObj : addresses)
			{
				if (addressObj == null)
				{
					continue;
				}
				groupCount++;
				// Each address takes the next group number and emits an ADR with empty PO-box and
				// extended fields followed by an X-ABADR line of the same group; for example two
				// addresses use groupedLogs1 and groupedLogs2, and a following URL continues at
				// groupedLogs3.
				sb.append(String.format("groupedLogs%d.ADR;type=%s:;;%s;%s;%s;%s;%s\ngroupedLogs%d.X-ABADR:\n", groupCount, escapeValue(addressObj.type), escapeValue(addressObj.street),
						escapeValue(addressObj.city), escapeValue(addressObj.region), escapeValue(addressObj.postCode), escapeValue(addressObj.country), groupCount));
			}
		}
		String note = vcard.note;
		if (note != null && !note.isEmpty())
		{
			sb.append(String.format("NOTE:%s\n", escapeValue(note)));
		}

		ArrayList<String> urls = vcard.urls;
		if (urls != null)
		{
			for (String urlObj : urls)
			{
				if (urlObj == null)
				{
					continue;
				}
				groupCount++;
				// URLs share the running group counter with addresses, IMs, relations and events,
				// so group numbers stay unique across the whole card; each URL gets the fixed
				// label Other.
				sb.append(String.format("groupedLogs%d.URL:%s\ngroupedLogs%d.X-ABLabel:Other\n", groupCount, escapeValue(urlObj), groupCount));
			}
		}

		ArrayList<Im> ims = vcard.ims;
		if (ims != null)
		{
			for (Im imObj : ims)
			{
				String handle = imObj.handle;
				String type = imObj.type;
				if (handle == null || type == null)
				{
					continue;
				}
				groupCount++;
				// The protocol label goes into X-SERVICE-TYPE, escaped like the handle, and the
				// item label is fixed to Other.
				sb.append(String.format("groupedLogs%d.IMPP;X-SERVICE-TYPE=%s:%s\ngroupedLogs%d.X-ABLabel:Other\n", groupCount, escapeValue(type), escapeValue(handle), groupCount));
			}
		}

		ArrayList<Relation> relations = vcard.relations;
		if (relations != null)
		{
			for (Relation relationObj : relations)
			{
				String relationName = relationObj.name;
				String type = relationObj.type;
				if (relationName == null || type == null)
				{
					continue;
				}
				groupCount++;
				// The related name is the value and the relation type label is written on a
				// grouped X-ABLabel line, so custom relation labels survive.
				sb.append(String.format("groupedLogs%d.X-ABRELATEDNAMES;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", groupCount, escapeValue(relationName), groupCount, escapeValue(type)));
			}
		}

		Event bday = vcard.birthday;
		if (bday != null)
		{
			String date = bday.date;
			if (date != null && !date.isEmpty())
			{
				// The birthday date is written as stored in the contact row, without passing
				// through escapeValue.
				sb.append(String.format("BDAY;value=date:%s\n", date));
			}
		}
		ArrayList<Event> events = vcard.events;
		if (events != null)
		{
			for (Event eventObj : events)
			{
				String date = eventObj.date;
				String type = eventObj.type;
				if (date == null || type == null)
				{
					continue;
				}
				groupCount++;
				sb.append(String.format("groupedLogs%d.X-ABDATE;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", groupCount, escapeValue(date), groupCount, escapeValue(type)));
			}
		}

		String photo = vcard.photo;
		if (photo != null && !photo.isEmpty())
		{
			// The photo was already base64-encoded by loadPhotos and is written unchanged on one
			// line.
			sb.append(String.format("PHOTO;TYPE=JPEG;ENCODING=B:%s\n", photo));
		}

		sb.append("END:VCARD\n");

		return sb.toString();
	}

	/**
	 * Maps null to an empty string, which lets structured properties like N and ADR keep their
	 * field count.
	 */
	private String escapeValue(String s)
	{
		return (s != null ? escapeChars(s) : "");
	}

	private String escapeChars(String s)
	{
		// A backslash is doubled first and ':' needs no escape in vCard 3.0. A newline becomes the
		// two characters backslash and n, which keeps each property on one line.
		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replaceAll("\n", "\\\\n");
	}

	/**
	 * Every data loader passes its MIME type as the single "?" argument; with filtering on, the
	 * provider also drops rows outside visible groups before the per-row id check.
	 */
	@NonNull
	private String buildContactsSelection()
	{
		String selection = Data.MIMETYPE + " = ?";
		if (visibleContactsOnly)
		{
			selection += " AND " + Data.IN_VISIBLE_GROUP + " = 1";
		}
		return selection;
	}

	/**
	 * Keyed by raw contact id, so all data kinds for one raw contact gather on the same Vcard
	 * regardless of which loader sees the id first.
	 */
	@NonNull
	private Vcard getOrCreateVcard(long contactId)
	{
		Vcard vcard = vcardsById.get(contactId);
		if (vcard == null)
		{
			vcard = new Vcard();
			vcard.id = contactId;
			vcardsById.put(contactId, vcard);
		}
		return vcard;
	}
}
