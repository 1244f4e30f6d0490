/*
 * Renders a list of Map rows as an XML result document in a single string. getXMLString writes the
 * prolog, the error code and fixed product and database elements. It then writes a METADATA field
 * list and one ROW per map, with one COL/DATA cell per field. Field names come from setFieldNames
 * or, when none were set, from the first row's keys; they are cached in the fieldNames field. Call
 * setRows and any setters before getXMLString. Once cached, the names stay fixed even if setRows
 * is called again.
 */
package com.nortetix.fm;

import com.nortetix.shared.StringUtils;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Transform a list of row maps into FMPXMLRESULT
 */
@SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
public class FMPXMLExport {
    // The pattern matches the DATEFORMAT attribute written in the DATABASE header.
    private static final Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
    // The medium time style depends on the default locale.
    private static final Format timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    // Each element must be a Map, because appendResultSetToBuffer casts it without checking.
    private List rows;
    private Number errorCode = 0;
    private Collection fieldNames;
    
    public FMPXMLExport() {
    }

    public void setRows(List newRows) {
        this.rows = newRows;
    }

    public String getXMLString() {
        StringBuffer out = new StringBuffer(1024);
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        out.append("<FMPXMLRESULT xmlns=\"http://www.filemaker.com/fmpxmlresult\"><ERRORCODE>").append(getErrorCode()).append("</ERRORCODE>\n")
            .append("\t<PRODUCT BUILD=\"11/22/2002\" NAME=\"com.nortetix.fm.FMPXMLExport\" VERSION=\"1.0\" />\n") // TODO - make other fields configurable
            .append("\t<DATABASE DATEFORMAT=\"MM/dd/yyyy\" LAYOUT=\"\" NAME=\"\" RECORDS=\"\" TIMEFORMAT=\"HH:mm:ss\" />\n");
        appendResultSetToBuffer(out);
        out.append("</FMPXMLRESULT>");
        return out.toString();
    }

    public Number getErrorCode() {
        // With no rows, 401 is returned even if setErrorCode was called; this pairs with the empty
        // RESULTSET written in that case.
        if (rows == null || rows.size() == 0) {
            return 401;
        }
        return errorCode;
    }

    public void setErrorCode(Number errorCode) {
        this.errorCode = errorCode;
    }

    private void appendResultSetToBuffer(StringBuffer out) {
        if (rows == null || rows.size() == 0) {
            out.append("\t<METADATA/>\n");
            out.append("\t<RESULTSET FOUND=\"0\"/>");
            return;
        }
            
        out.append("\t<METADATA>\n");
        // Resolved once and reused for every row, so every ROW has its cells in the same order as
        // the METADATA fields.
        Collection fieldNames = getFieldNames();
        Iterator metaIterator = fieldNames.iterator();
        while (metaIterator.hasNext()) {
            String keyName = (String) metaIterator.next();
            keyName = StringUtils.escapeXMLString(keyName);
            out.append("\t\t<FIELD EMPTYOK=\"YES\" MAXREPEAT=\"1\" TYPE=\"TEXT\" NAME=\"").append(keyName).append("\" />\n");
        }
        out.append("\t</METADATA>\n");

        // FOUND is the row count; for three maps it writes FOUND="3".
        out.append("\t<RESULTSET FOUND=\"").append(rows.size()).append("\">\n");
        Iterator rowIterator = rows.iterator();
        while (rowIterator.hasNext()) {
            Map aRow = (Map)rowIterator.next();
            out.append("\t\t<ROW MODID=\"0\" RECORDID=\"0\">");
            Iterator fieldNameIterator = fieldNames.iterator();
            while (fieldNameIterator.hasNext()) {
                Object eachFieldName = fieldNameIterator.next();
                // A key missing from a row gives null, which becomes an empty cell, so each row
                // keeps as many cells as there are METADATA fields.
                String aValue = stringForColumnValue(aRow.get(eachFieldName));
                out.append("<COL><DATA>");
                StringUtils.escapeXMLString(aValue, out);
                out.append("</DATA></COL>");
            }
            out.append("</ROW>\n");
        }
        out.append("\t</RESULTSET>\n");
    }

    /**
     * Unless previously set with the setter. fieldNames is set to
     * the appropriate keyset of the first member of the row list
     * @return the fields of the relation
     */
     private Collection getFieldNames() {
         // Lazily set only once; a later setFieldNames call replaces it.
         if (fieldNames == null) {
             if (rows != null && rows.size() > 0) {
                 // The order follows the first map's key iteration order, and keys that appear
                 // only in later rows are never output.
                 fieldNames = ((Map) rows.get(0)).keySet();
             } else {
                 // With no rows, the single placeholder name "empty" is used.
                 fieldNames = new ArrayList(1);
                 fieldNames.add("empty");
             }
         }
         return fieldNames;
     }
     
     /**
      * The collection of columns should be iterated in the same order that it is passed to this method
      */
     public void setFieldNames(Collection newFieldNames) {
         this.fieldNames = newFieldNames;
     }
     
     private String stringForColumnValue(Object o) {
         if (o == null) return "";
         if (o instanceof Date) {
             // 1000*60*60*48 is 172,800,000 ms, or 48 hours after the epoch. A Date of 3,600,000
             // ms is formatted as a time of day; a Date in 2002 is formatted as MM/dd/yyyy.
             if (((Date) o).getTime() < (1000 * 60 * 60 * 48)) {
                 return timeFormatter.format(o);
             } else {
                 return dateFormatter.format(o);
             }
         } else {
             // Non-date values use toString through String.valueOf; escaping is done by the
             // caller.
             return String.valueOf(o);
         }
     }
 }
