package com.voipswitch.contacts;

/**
 * One phone number of an address book contact. The id is the contact's id, -1 for a number that
 * belongs to no contact.
 */
public class ContactRecord {

    public final long id;
    public final String name;
    public final String number;
    public final String lookupKey;

    public ContactRecord(long id, String name, String number, String lookupKey) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.lookupKey = lookupKey;
    }
}
