package com.nortetix.infrastructure;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VersionItem implements Comparable {
    private String versionString;
    private float versionNumber;
    private String description;
    private Date versionDate;

    protected static final Format dateFormat = new SimpleDateFormat( "M/d/y" );

    /**
     * Indicates the order that this {@link VersionItem}'s doUpdate() method should be executed relative to others
     */
    private int updateExecutionOrder;


    /** Constant indicating that the doUpdate() method should be executed first, before ALL other version items */
    public static final int DO_UPDATE_FIRST = 0;
    public static final int DO_UPDATE_LAST = 100;
    public static final int DO_UPDATE_MIDDLE = 50;


    public VersionItem (String versionString, float versionNumber, Calendar versionDate, String description) {
        this( versionString, versionNumber, versionDate.getTime(), description );
    } // VersionItem


    public VersionItem (String versionString, float versionNumber, Date versionDate, String description) {
        this( versionString, versionNumber, versionDate, description, VersionItem.DO_UPDATE_MIDDLE );
    } // VersionItem


    public VersionItem (String versionString, float versionNumber, Date versionDate, String description, int updateExecutionOrder) {
        System.out.println( "Instantiating version " + versionString );
        this.versionString = versionString;
        this.versionNumber = versionNumber;
        this.versionDate = versionDate;
        this.description = description;
        this.updateExecutionOrder = updateExecutionOrder;
    } // VersionItem


    /**
     * Performs the work associated with this version update. Does nothing by default; subclasses override this.
     *
     * @throws Exception Basically any error encountered during this method, that results in the code not running the
     * update properly.
     */
    public void doUpdate() throws Exception {}


    public String getVersionString () {
        return versionString;
    }


    public float getVersionNumber () {
        return versionNumber;
    }


    public String getDescription () {
        return description;
    }


    public Date getVersionDate () {
        return versionDate;
    }


    public String userPresentableDescription () {
        return this.getVersionString() + "; " + VersionItem.dateFormat.format( getVersionDate() ) + " (" + getVersionNumber() + ") - " + getDescription();
    } // userPresentableDescription


    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionItem)) return false;

        return versionNumber == ((VersionItem) o).versionNumber;
    }


    public int hashCode () {
        return (versionNumber != +0.0f ? Float.floatToIntBits( versionNumber ) : 0);
    }


    /**
     * Comparison logic for sorted Sets ( e.g. {@link java.util.TreeSet}) of {@link VersionItem} objects.
     * Returns a positive value if <tt>this</tt> {@link VersionItem} has the higher version number,
     * and a negative value if the other {@link VersionItem} has. If two {@link VersionItem}s have the same
     * version number, they are sorted according to version date.
     *
     * @param o Version item to compare against
     * @return See above
     */
    public int compareTo (Object o) {
        if (o == null)
            return 1;

        VersionItem otherVersionItem = (VersionItem) o;
        float difference = this.getVersionNumber() - otherVersionItem.getVersionNumber();
        if (difference != 0.0f)
            return difference > 0 ? 1 : -1;
        else
            // Tie breaker for two VersionItems with the same version number
            return getVersionDate().compareTo( otherVersionItem.getVersionDate() );
    } // compareTo


    public String toString () {
        return this.getVersionString() + " (v" + this.getVersionNumber() + ")";
    } // toString


    public int getUpdateExecutionOrder () {
        return updateExecutionOrder;
    }
}
