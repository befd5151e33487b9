/*
 * Keeps per-country emergency number tables as XML files under the vendor radio database
 * directory, one file for each mcc, named by the first three characters of an MCC-MNC string.
 * updateEccList takes one comma-separated command and loads that mcc's file into mEccEntries
 * through readEccListFromXml. It then adds or removes one entry and writes the whole list back
 * through writeEccListToXml. Both file methods share mEccEntries, so a write holds only what the
 * most recent read loaded plus the edit made in between. The insert position is chosen so that
 * entries sharing an mnc stay together where the list allows it.
 */
package com.google.RilConfigService;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class EccXmlHelper {

    public static String TAG = "EccXmlHelper";
    private String DATABASE_PATH = "/data/vendor/radio/database/";
    private String ECC_XML_COMMENT = " #R stands for retail ";
    private String ENTITY_NAME = "EccEntry";
    private String ENTITY_ATTR_MNC = "mnc";
    private String ENTITY_ATTR_MNC_VALUE_RETAIL = "#R";
    private String ENTITY_ATTR_NUMBER = "number";
    private String ENTITY_ATTR_CATEGORY = "category";
    private String ENTITY_ATTR_CONDITION = "condition";
    /**
     * These are the attribute positions assumed when reading: an EccEntry element's attributes
     * must appear in this order, which writeEccListToXml produces by writing mnc, number,
     * category, condition.
     */
    private int ENTITY_ATTR_MNC_INDEX = 0;
    private int ENTITY_ATTR_NUMBER_INDEX = 1;
    private int ENTITY_ATTR_CATEGORY_INDEX = 2;
    private int ENTITY_ATTR_CONDITION_INDEX = 3;
    /**
     * Holds the working copy of one mcc's table; each read clears and refills it, and it is the
     * only source for each write.
     */
    private List<EccEntry> mEccEntries = new ArrayList<EccEntry>();

    private class EccEntry {
        String mnc;
        String number;
        String category;
        String condition;

        EccEntry(String mnc, String number, String category, String condition) {
            this.mnc = mnc;
            this.number = number;
            this.category = category;
            this.condition = condition;
        }

        /**
         * Gets mnc by dropping the first three characters, so "310260" gives "260"; an mccmnc made
         * of the mcc followed directly by "#R" gives "#R", matching the mnc updateEccList picks.
         */
        EccEntry(ConfigItem item) {
            this.mnc = item.mccmnc.substring(3);
            this.number = item.number;
            this.category = item.category;
            this.condition = item.condition;
        }
    }

    private class ConfigItem {
        String action;
        String mccmnc;
        String number;
        String category;
        String condition;

        /**
         * Fields come in the fixed order action, mccmnc, number, category, condition. An array
         * shorter than five throws ArrayIndexOutOfBoundsException, which updateEccList does not
         * catch, so it reaches that method's caller.
         */
        ConfigItem(String[] args) {
            this.action = args[0];
            this.mccmnc = args[1];
            this.number = args[2];
            this.category = args[3];
            this.condition = args[4];
            Log.v(TAG, "Action: " + this.action + ", Mccmnc: " + this.mccmnc +
                    ", Number: " + this.number + ", Category: " + this.category +
                    ", Condition: " + this.condition);
        }
    }

    /**
     * Only the first three characters of mccmnc pick the file, so every mnc of one mcc shares a
     * file. Returns true when the file was fully read, or when it does not exist and the list is
     * left empty; returns false on any other failure.
     */
    public boolean readEccListFromXml(String mccmnc) {
        FileInputStream fileInputStream = null;
        try {
            String fileName = DATABASE_PATH + "EccTable_" + mccmnc.substring(0, 3) + ".xml";
            Log.d(TAG, "readEccListFromXml fileName: " + fileName);
            // Clearing first means a missing file leaves an empty list rather than the entries of
            // an earlier mcc.
            mEccEntries.clear();
            File xmlFile = new File(fileName);
            fileInputStream = new FileInputStream(xmlFile);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(fileInputStream,"utf-8");
            // The first next() moves past START_DOCUMENT; after that, each loop pass handles one
            // event until END_DOCUMENT.
            int eventType = pullParser.next();

           while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = pullParser.getName();
                        if (ENTITY_NAME.equals(tagName)) {
                            String mnc = null;
                            String number = null;
                            String category = null;
                            String condition = null;

                            // Attributes are matched by position, not searched by name: if the
                            // name found at a position differs, that field stays null.
                            if (ENTITY_ATTR_MNC.equals(pullParser.getAttributeName(ENTITY_ATTR_MNC_INDEX))) {
                                mnc = pullParser.getAttributeValue(ENTITY_ATTR_MNC_INDEX);
                            }
                            if (ENTITY_ATTR_NUMBER.equals(pullParser.getAttributeName(ENTITY_ATTR_NUMBER_INDEX))) {
                                number = pullParser.getAttributeValue(ENTITY_ATTR_NUMBER_INDEX);
                            }
                            if (ENTITY_ATTR_CATEGORY.equals(pullParser.getAttributeName(ENTITY_ATTR_CATEGORY_INDEX))) {
                                category = pullParser.getAttributeValue(ENTITY_ATTR_CATEGORY_INDEX);
                            }
                            if (ENTITY_ATTR_CONDITION.equals(pullParser.getAttributeName(ENTITY_ATTR_CONDITION_INDEX))) {
                                condition = pullParser.getAttributeValue(ENTITY_ATTR_CONDITION_INDEX);
                            }
                            // Elements with no number at position 1 are dropped; other missing
                            // fields are kept as null.
                            if (number != null) {
                                mEccEntries.add(new EccEntry(mnc, number, category, condition));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (FileNotFoundException e) {
            // No table for this mcc yet: start from an empty list
            Log.d(TAG, "readEccListFromXml no file: " + e);
        } catch (IOException | XmlPullParserException e) {
            // The list may already hold some entries at this point; returning false tells
            // updateEccList not to write it back.
            Log.e(TAG, "readEccListFromXml IOException | XmlPullParserException: " + e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "readEccListFromXml Exception: " + e);
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "readEccListFromXml close IOException: " + e);
                }
            }
        }
        return true;
    }

    /**
     * The value is action,mccmnc,number,category,condition. For example, "add,310260,911,1,0"
     * loads EccTable_310.xml and adds an entry with mnc "260" unless an identical one exists.
     * "remove" drops a matching entry. Any other action changes nothing, but the file is still
     * rewritten.
     */
    public void updateEccList(String value) {
        // The -1 limit keeps trailing empty fields, so "add,310260,911,," still yields five
        // fields, with empty category and condition.
        String[] args = value.split(",", -1);
        String mnc = null;
        ConfigItem addEntity = new ConfigItem(args);
        boolean mncFound = false;
        boolean addFound = false;
        int insertPos = -1;
        int retailInsertPos = -1;

        if (addEntity.mccmnc.contains(ENTITY_ATTR_MNC_VALUE_RETAIL)) {
            mnc = ENTITY_ATTR_MNC_VALUE_RETAIL;
        } else {
            mnc =  addEntity.mccmnc.substring(3);
        }

        if (!readEccListFromXml(addEntity.mccmnc)) {
            // Writing back a partly read list would lose the stored entries
            return;
        }
        // One pass records the first "#R" index and, for the target mnc, whether an identical
        // entry exists and the index just past its run. Example: for mncs [260, 260, 410, #R] and
        // target 260, insertPos becomes 2 and the loop stops, so a new 260 entry lands right after
        // the existing two.
        for (int i = 0; i < mEccEntries.size(); i++) {
            if (mEccEntries.get(i).mnc.equals(ENTITY_ATTR_MNC_VALUE_RETAIL) && retailInsertPos < 0) {
                retailInsertPos = i;
            }
            if (mEccEntries.get(i).mnc.equals(mnc)) {
                if (isFound(addEntity, mEccEntries.get(i))) {
                    if ( addEntity.action.equals("remove")) {
                        mEccEntries.remove(i);
                    }
                    addFound = true;
                }
                mncFound = true;
            } else {
                if (mncFound) {
                    // Make sure number can be added in a continuous position
                    insertPos = i;
                    break;
                }
            }
        }
        // When no run end was recorded, a non-retail entry goes ahead of the first "#R" entry.
        // This happens when no entry has the same mnc, or when that run reaches the end of the
        // list. Example: with [410, #R] and mnc 260, retailInsertPos is 1, giving [410, 260, #R].
        if (addEntity.action.equals("add") && !addFound) {
            if (insertPos < 0) {
                if (mnc.equals(ENTITY_ATTR_MNC_VALUE_RETAIL)) {
                    // Keep the order with mnc != #R is first
                    insertPos = mEccEntries.size();
                } else {
                    // Insert before the retail entries, or append when there are none
                    insertPos = retailInsertPos >= 0 ? retailInsertPos : mEccEntries.size();
                }
            }
            mEccEntries.add(insertPos, new EccEntry(addEntity));
        }
        // Runs even when the list did not change, rewriting the file in the layout produced below.
        writeEccListToXml(addEntity.mccmnc);
    }

    /**
     * Matches only when mnc, number, category and condition are all equal as strings; entry fields
     * that were read as null never match. The item's mnc is always taken by substring(3), even for
     * retail items.
     */
    public boolean isFound(ConfigItem item, EccEntry entry){
        String mnc =  item.mccmnc.substring(3);

        if (mnc.equals(entry.mnc) && item.number.equals(entry.number) &&
                item.category.equals(entry.category) && item.condition.equals(entry.condition)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the whole document in memory first and opens the file only once the text is complete,
     * so an exception during serialization leaves the existing file untouched.
     */
    public void writeEccListToXml(String mccmnc) {
        try {
            String prevMnc = "";
            String mcc = mccmnc.substring(0, 3);
            String fileName = DATABASE_PATH + "EccTable_"  + mcc +".xml";
            Log.d(TAG, "writeEccListToXml fileName: " + fileName);

            StringWriter stringWriter = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(stringWriter);
            serializer.startDocument("utf-8", null);
            serializer.text("\n");

            serializer.startTag("", "EccTable");
            Iterator<EccEntry> it = mEccEntries.iterator();
            while (it.hasNext()) {
                EccEntry entry = it.next();
                // A blank line separates runs of different mnc; prevMnc starts empty, so no blank
                // line comes before the first entry.
                if (!prevMnc.equals("") && !prevMnc.equals(entry.mnc)) {
                    serializer.text(String.format("\n"));
                }

                // The retail comment is written once for each run of "#R" entries, ahead of that
                // run's first entry.
                if (entry.mnc.equals(ENTITY_ATTR_MNC_VALUE_RETAIL) && !prevMnc.equals(entry.mnc)) {
                    serializer.text(String.format("\n%4s", ""));
                    serializer.comment(ECC_XML_COMMENT);
                }
                serializer.text(String.format("\n%4s", ""));
                serializer.startTag("", ENTITY_NAME);
                prevMnc = entry.mnc;
                // This attribute order must match the index constants that readEccListFromXml
                // reads by position.
                serializer.attribute("", ENTITY_ATTR_MNC, entry.mnc);
                serializer.attribute("", ENTITY_ATTR_NUMBER, entry.number);
                serializer.attribute("", ENTITY_ATTR_CATEGORY, entry.category);
                serializer.attribute("", ENTITY_ATTR_CONDITION, entry.condition);
                serializer.endTag("", ENTITY_NAME);
            }

            serializer.text("\n");
            serializer.endTag("", "EccTable");
            serializer.text("\n");

            serializer.endDocument();

            // Only overwrite the xml when new list is valid
            if (!stringWriter.toString().isEmpty()) {
                // FileWriter replaces the file's contents. Try-with-resources closes it even if
                // the write fails, and the exception is then caught below and only logged.
                try (FileWriter writer = new FileWriter(fileName)) {
                    writer.write(stringWriter.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "writeEccListToXml Exception: " + e);
        }
    }
}
