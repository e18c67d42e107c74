/*
 * Mutable holder for the details of one transaction: several string fields, a count, a boxed flag,
 * an untyped extras list and a growing list of saved-card entries. Values go in through the
 * setters and come back unchanged through the getters. The entry list starts empty and grows only
 * through addEntry, while extras is replaced as a whole by setExtras.
 */
package ir.normebex.mpl.pecpayment.model;

import java.util.ArrayList;

public final class TransactionDetails {
    /**
     * Raw, untyped list; getExtras returns null until setExtras has run.
     */
    private ArrayList extras;
    private String reference;
    private String token;
    private String code;
    private String description;
    private String name;
    private int count;
    private String label;
    /**
     * Boxed so it can be unset: getEnabled returns null until setEnabled runs, unlike count, which
     * starts at 0.
     */
    private Boolean enabled;
    /**
     * Created eagerly, so getEntries never returns null on a fresh object.
     */
    private ArrayList<SavedCardItem> entries = new ArrayList<>();

    /**
     * Returns the same list the object holds, so changes made by a caller show up here too.
     */
    public final ArrayList<SavedCardItem> getEntries() {
        return entries;
    }

    /**
     * Appends in call order; ArrayList keeps duplicates and null entries.
     */
    public final void addEntry(SavedCardItem entry) {
        entries.add(entry);
    }

    public final void setExtras(ArrayList extras) {
        this.extras = extras;
    }

    public final ArrayList getExtras() {
        return extras;
    }

    public final Boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setReference(String reference) {
        this.reference = reference;
    }

    public final String getReference() {
        return reference;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
