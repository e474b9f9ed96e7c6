/*
 * Stores and reads address-book contacts through the JSR 75 PIM API. putItem writes a name and a
 * home address into one contact list. listItems gathers, across all lists, the sorted names of
 * contacts that have an address. getItem finds a contact by exact name and rebuilds its address
 * fields. getItem reads back either layout that putItem writes: separate postal elements with a
 * two-line street slot, or one comma-separated string decoded by parseAddress, with bracketed
 * markers for empty parts. Each call opens and closes its lists itself, and PIMException is logged
 * rather than thrown.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.UnsupportedFieldException;

public class Jsr75ContactAccess implements ItemStore {
	
	private Logger log;
	
	public Jsr75ContactAccess() {
		this.log = Logger.getLogger("JSR75ContactAccess");
		this.log.setLevel(LogLevel.levelInfo);
	}

	/**
	 * With currentSyncSite true and more than one contact list, the second listed one is used.
	 * Otherwise the platform's default list is opened. For lists {"Phone", "SIM"} and true, "SIM"
	 * is chosen; with only one list, the default list is used.
	 */
	public void putItem(ContactInfo item, boolean currentSyncSite) throws SecurityException {
		
		ContactList contactList = null;
		try	{
			if(currentSyncSite) {
				String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
				if(pimLists.length > 1) {
					contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, pimLists[1]);
				}
			}
			if(contactList == null) {
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
			}
			// The contact exists only in memory until commit, so a failure before then stores
			// nothing.
			Contact contact = contactList.createContact();
			if(contactList.isSupportedField(Contact.FORMATTED_NAME)) {
				contact.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, item.getName());
			}
			if(contactList.isSupportedField(Contact.NAME)) {
				// The array size comes from the list, and only the given-name slot is filled. The
				// other slots stay null, which the API treats as absent.
				String[] names = new String[contactList.stringArraySize(Contact.NAME)];
				names[Contact.NAME_GIVEN] = item.getName();
				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
			}
			
			if(contactList.isSupportedField(Contact.ADDR)) {
				String[] address = new String[contactList.stringArraySize(Contact.ADDR)];
				if(!contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE) && contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_STREET)) {
					// no separate postal code element: the whole address goes into the street element
					StringBuffer addString = new StringBuffer(100);
					// Each ContactInfo getter must return a non-null string, since equals is
					// called on it. With house "", street "High St", city "Leeds", postcode "" and
					// country "UK", the slot holds "[HOUSENAME], High St, Leeds, [POSTALCODE],
					// UK".
					String houseName = item.getHouseName().equals("")?"[HOUSENAME]":item.getHouseName();
					addString.append(houseName);
					addString.append(", ");
					String street = item.getStreet().equals("")?"[STREET]":item.getStreet();
					addString.append(street);
					addString.append(", ");
					String city = item.getCity().equals("")?"[CITY]":item.getCity();
					addString.append(city);
					addString.append(", ");
					String postalCode = item.getPostalCode().equals("")?"[POSTALCODE]":item.getPostalCode();
					addString.append(postalCode);
					addString.append(", ");
					String country = item.getCountry().equals("")?"[COUNTRY]":item.getCountry();
					addString.append(country);
					
					this.log.info("addContact(), addString=" + addString.toString());
					address[Contact.ADDR_STREET] = addString.toString();
				} else {
					// House name and street share the street slot, on two lines; getItem splits at
					// the first line break. Without a house name the slot holds the street alone.
					address[Contact.ADDR_STREET] = item.getHouseName().equals("")?item.getStreet():item.getHouseName() + "\n" +item.getStreet();
					address[Contact.ADDR_POSTALCODE] = item.getPostalCode();
					address[Contact.ADDR_LOCALITY] = item.getCity();
					address[Contact.ADDR_COUNTRY] = item.getCountry();
				}
				
				// Stored as the contact's home address; an unsupported field here is caught and
				// logged, and the contact is not committed.
				contact.addStringArray(Contact.ADDR, Contact.ATTR_HOME, address);
			}
			
			contact.commit();
		} catch(PIMException e)	{
			this.log.error("addContact(), PIMException: "+e.getMessage());
		} catch(UnsupportedFieldException e) {
			this.log.error("addContact(), UnsupportedFieldException e");
		} finally {
	   		// The list is closed whether or not the commit succeeded; a failure to close is only
	   		// logged.
	   		try {
				if (contactList!=null) {
				    contactList.close();
				}
			} catch (PIMException e) {
		   		this.log.error("addContact(), PIMException: "+e);
			}
    		
		}
	}

	/**
	 * Returns every listed name in case-insensitive order, keeping duplicates. With no contact
	 * lists, the vector is empty. Lists are opened read-only and visited one after another.
	 */
	public Vector listItems() throws SecurityException {
		this.log.info("getContactNames() CALLED");
		Vector contacts = new Vector(30);
		String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
		for(int listIndex = 0; listIndex < pimLists.length; ++listIndex) {
			String contactListName;
			contactListName = pimLists[listIndex];
			this.log.info("getContactNames() contactListName=" + contactListName);
			ContactList contactList = null;
			try {
				String name = null;
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, contactListName);
				this.log.info("getContactNames() contactList.isSupportedField(Contact.ADDR)=" + contactList.isSupportedField(Contact.ADDR));
				this.log.info("getContactNames() contactList.isSupportedField(Contact.FORMATTED_NAME)=" + contactList.isSupportedField(Contact.FORMATTED_NAME));
				this.log.info("getContactNames() contactList.isSupportedField(Contact.Contact.NAME)=" + contactList.isSupportedField(Contact.NAME));
				
				Enumeration contactsEnum = contactList.items();
		
				per_contact_loop:
				while (contactsEnum.hasMoreElements()) {
					Contact contact = (Contact) contactsEnum.nextElement();
					try {
						this.log.info("getContactNames() BEFORE READING NAME");
						
						// The formatted name is preferred, and the structured name's given part is
						// used otherwise. A contact with no value for that field makes getString
						// or getStringArray throw IndexOutOfBoundsException, which is handled
						// below.
						if(contactList.isSupportedField(Contact.FORMATTED_NAME)) {
							name = contact.getString(Contact.FORMATTED_NAME, 0); 
						} else if(contactList.isSupportedField(Contact.NAME)) {
							String[] names = contact.getStringArray(Contact.NAME, 0);
							name = names[Contact.NAME_GIVEN];
						}
						this.log.info("getContactNames() name=" + name);
						
						// only contacts with an address are listed
						if(contactList.isSupportedField(Contact.ADDR)) {
							this.log.info("getContactNames() contact.countValues()=" + contact.countValues(Contact.ADDR));
							
							if(contact.countValues(Contact.ADDR) < 1) {
								this.log.info("no address");
								name = null;
							}
						} else {
							name = null;
						}

					} catch(IndexOutOfBoundsException e) {
						// When the name field has no value, the organisation name is tried
						// instead, so company-only contacts can still be listed.
						this.log.error("getContactNames(), #1 IndexOutOfBoundsException: "+e);
						
						try {
							name = contact.getString(Contact.ORG, 0);
							// the organisation, too, is listed only with an address
							if(!contactList.isSupportedField(Contact.ADDR) || contact.countValues(Contact.ADDR) < 1) {
								name = null;
							}
						} catch(IndexOutOfBoundsException ee) {
							this.log.error("getContactNames(), #2 IndexOutOfBoundsException: "+ee);
							name = null;
						}
	            }
	            
				// alphabetical order placer algorithm
				if(name == null || name.equals("")) {
					continue per_contact_loop;
				}
				// Insertion sort on lowercase names. For contacts ["alice", "Bob"] and the name
				// "bob", "bob" is greater than "alice", so position becomes 1. "bob" against "bob"
				// is not greater, so the scan stops there and the new entry goes before the equal
				// one.
				String lowerName = name.toLowerCase();
				int position = 0;
				while(true) {
					// position in list > list length
					if(position == contacts.size()) {
						break;
					}
					// name < position
					if(lowerName.compareTo(((String) contacts.elementAt(position)).toLowerCase()) <= 0) {
						break;
					}
					// position++
					++position;
				}
				contacts.insertElementAt(name, position);
			}
			} catch(PIMException e) {
				this.log.error("getContactNames(), PIMException: "+e);
			} finally {
	    		try {
					if(contactList != null) {
					    contactList.close();
					}
				} catch(PIMException e) {
			   		e.printStackTrace();
				}
	    		
			}
		}
		return contacts;
	}

	/**
	 * Searches every contact list and fills the returned object from each contact whose name
	 * equals contactName exactly, including case. Later matches and later addresses overwrite
	 * fields set by earlier ones. A null name or no match returns an object with nothing set by
	 * this method.
	 */
	public ContactInfo getItem(String contactName) throws SecurityException {
		ContactInfo contactInfo = new ContactInfo();

		if(contactName == null) {
			return contactInfo;
		}
		String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
		for(int listIndex = 0; listIndex < pimLists.length; ++listIndex) {
			String contactListName;
			contactListName = pimLists[listIndex];
			
			ContactList contactList = null;
			try	{
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, contactListName);
				// A list with neither name field cannot be matched, so it is only logged and
				// skipped.
				if(!contactList.isSupportedField(Contact.FORMATTED_NAME) && !contactList.isSupportedField(Contact.NAME)) {
					this.log.info("getContactInfo() THIS SHOULD NOT HAPPEN");
				} else {
					Enumeration contactsEnum = contactList.items();

					per_contact_loop:
					while(contactsEnum.hasMoreElements()) {
						Contact contact = (Contact) contactsEnum.nextElement();
						String name = null;
						try {
							if(contactList.isSupportedField(Contact.FORMATTED_NAME)) {
								name = contact.getString(Contact.FORMATTED_NAME, 0); 
							} else if(contactList.isSupportedField(Contact.NAME)) {
								String[] names = contact.getStringArray(Contact.NAME, 0);
								name = names[Contact.NAME_GIVEN];
							}
							this.log.info("getContactInfo() name=" + name);
							
							
						} catch(IndexOutOfBoundsException e) {
							this.log.error("getContactInfo(), IndexOutOfBoundsException: "+e);
							try {
								// Mirrors listItems: organisation-only contacts are named by ORG,
								// so a name taken from that list can be found again here.
								name = contact.getString(Contact.ORG, 0);
							} catch(IndexOutOfBoundsException e2) {
								this.log.error("getContactInfo(),IndexOutOfBoundsException: "+e2);
							}
						}
							
						// IF A CONTACT IS THE SEEKED ONE...
						if(name == null || !name.equals(contactName)) {
							continue per_contact_loop;
						}
						
						// The name is set only on a match, so an unmatched search leaves the
						// object unnamed.
						contactInfo.setName(contactName);
	            
					if(contactList.isSupportedField(Contact.ADDR)) {
			            
						// Each stored address is read in order, so for a contact with two
						// addresses the second one wins for every field it sets.
						int count = contact.countValues(Contact.ADDR);
	
						for(int addressIndex=0; addressIndex<count; addressIndex++) {
				            
							// A list without a postal-code element keeps the whole address in the
							// street slot, for parseAddress, unless a separate element is filled.
							boolean seekPostcodeMode = contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE);
	            	
							String[] address = contact.getStringArray(Contact.ADDR, addressIndex);
							
							//  add the info to the contact info
							if(address[Contact.ADDR_POSTALCODE] != null) {
								contactInfo.setPostalCode( address[Contact.ADDR_POSTALCODE] );
								seekPostcodeMode = true;
							}
							
							if(address[Contact.ADDR_LOCALITY] != null) {
								contactInfo.setCity( address[Contact.ADDR_LOCALITY] );
								seekPostcodeMode = true;
							}
							
							if(address[Contact.ADDR_COUNTRY] != null) {
								contactInfo.setCountry( address[Contact.ADDR_COUNTRY] );
								seekPostcodeMode=true;
							}
							
							if(address[Contact.ADDR_STREET] != null && seekPostcodeMode) {
								// street element holds "<house name>\n<street>"
								int lineBreakIndex = address[Contact.ADDR_STREET].indexOf("\n");
								// With no line break the whole street slot becomes the street and
								// the house name is left unchanged.
								if(lineBreakIndex != -1) {
									contactInfo.setHouseName( address[Contact.ADDR_STREET].substring(0, lineBreakIndex) ); 
								}
	
								// For "Rose Cottage\nHigh St", the break is at 12, giving house
								// "Rose Cottage" and street "High St". With no break the index is
								// -1, so substring starts at 0.
								contactInfo.setStreet( address[Contact.ADDR_STREET].substring(lineBreakIndex + 1, address[Contact.ADDR_STREET].length()) );
							} else {
								// Reached when the street slot is null or the list keeps the whole
								// address in one string; parseAddress returns at once on null.
								parseAddress( address[Contact.ADDR_STREET], contactInfo );
							}
						}
					}
					}
				}
			} catch(PIMException e) {
				this.log.error("getContactInfo(), PIMException: "+e);
			} finally {
				try {
					if(contactList != null) {
						contactList.close();
					}
				} catch(PIMException e) {
					this.log.error("getContactInfo(), PIMException: "+e);
				}
			}
		}

		return contactInfo;
	}
	
	/**
	 * Splits "house, street, city, postcode, country"; it stops at the first missing comma, so
	 * only the fields before it are set. A part that is the bracketed marker putItem writes for an
	 * empty part is set empty.
	 */
	private void parseAddress(String address, ContactInfo contactInfo) {
	    if(address == null) {
	        return;
	    }
	    // "Rose Cottage, High St, Leeds, LS1, UK" gives house "Rose Cottage", street "High St",
	    // city "Leeds", postcode "LS1" and country "UK", each trimmed.
	    String trimmed = address.trim();
	    int beginIndex = 0;
	    int endIndex = trimmed.indexOf(","); // first item is house name
	    if(endIndex == -1) {
	        return;
	    }
	    String houseName = trimmed.substring(beginIndex, endIndex).trim();
	    contactInfo.setHouseName(houseName.equals("[HOUSENAME]")?"":houseName);
	    beginIndex = endIndex+1;
	    endIndex = trimmed.indexOf(",", beginIndex);
	    if(endIndex == -1) return;
	    String street = trimmed.substring(beginIndex, endIndex).trim();
	    contactInfo.setStreet(street.equals("[STREET]")?"":street); // second item is street
	    beginIndex = endIndex+1;
	    endIndex = trimmed.indexOf(",", beginIndex);
	    if(endIndex == -1) {
	        return;
	    }
	    String city = trimmed.substring(beginIndex, endIndex).trim();
	    contactInfo.setCity(city.equals("[CITY]")?"":city);
	    beginIndex = endIndex+1;
	    endIndex = trimmed.indexOf(",", beginIndex);
	    if(endIndex == -1) {
	        return;
	    }
	    String postalCode = trimmed.substring(beginIndex, endIndex).trim();
	    contactInfo.setPostalCode(postalCode.equals("[POSTALCODE]")?"":postalCode);
	    // The country is everything after the fourth comma, so "A, B, C, D, E, F" gives country
	    // "E, F".
	    String country = trimmed.substring(endIndex+1, trimmed.length()).trim();
	    contactInfo.setCountry(country.equals("[COUNTRY]")?"":country); // last item is country
	}          
}
