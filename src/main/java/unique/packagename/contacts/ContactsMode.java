package unique.packagename.contacts;

/**
 * What a tap on a contact does in ContactsFragmentActivity: open its info or return it.
 */
public enum ContactsMode {
    BROWSE, PICK_CONTACT
}
