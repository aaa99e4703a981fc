/*
 * Holds one contact's name, phone list and default phone, with helpers that strip a fixed prefix
 * from the default phone and join the phones into comma-separated text.
 */
package com.fenrirel.app;

public class ContactItem {

    private String contactName;
    private String[] contactPhones;
    private String defaultPhone;

    public String getContactName() {
        return this.contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setDefaultPhone(String defaultPhone) {
        this.defaultPhone = defaultPhone;
    }

    /**
     * Drops a leading "+967" (4 characters) or "00967" (5 characters), so "00967555" becomes
     * "555"; other values come back unchanged. defaultPhone must be non-null.
     */
    public String getDefaultPhone() {

        if (defaultPhone.startsWith("+967"))
            return defaultPhone.substring(4, defaultPhone.length());
        else if (defaultPhone.startsWith("00967"))
            return defaultPhone.substring(5, defaultPhone.length());
        else
            return defaultPhone;
    }

    public String[] getContactPhones() {
        return this.contactPhones;
    }

    /**
     * Skips null and empty entries and removes the trailing comma, so {"1", "", null, "2"} gives
     * "1,2" and a list with no usable entry gives "". contactPhones must be non-null.
     */
    public String getContactPhonesText() {
        String phones = "";

        for (String p : contactPhones) {
            if (p == null || p.equals(""))
                continue;

            phones += p + ",";
        }

        return (phones.length() > 0) ? phones.substring(0, phones.length() - 1) : phones;
    }

    public void setContactPhones(String[] contactPhones) {
        this.contactPhones = contactPhones;
    }

    public ContactItem(String contactName, String[] contactPhones, String defaultPhone) {
        this.contactName = contactName;
        this.contactPhones = contactPhones;
        this.defaultPhone = defaultPhone;
    }
}
