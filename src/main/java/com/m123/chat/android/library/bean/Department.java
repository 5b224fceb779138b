package com.m123.chat.android.library.bean;

/**
 * A department (subdivision) of a country: its identifier and its label.
 */
public class Department {

    private String identifier = null;
    private String label = null;

    public Department() {
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * The label, as shown by the spinners.
     */
    @Override
    public String toString() {
        // The user sees the label, not the identifier; this returns null until a label is set.
        return this.label;
    }
}
