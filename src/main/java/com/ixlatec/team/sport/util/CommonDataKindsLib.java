/*
 * Builds maps from contact type codes to display labels for the phone, email and postal-address
 * kinds. It finds the codes by reading, through reflection, each class's public fields whose names
 * start with TYPE_. Each map is built on its first request, kept in a static field and returned
 * unchanged on every later call, so the context passed on that first call decides the labels. The
 * three getters follow the same steps and differ only in the contacts class they scan.
 */
package com.ixlatec.team.sport.util;

import android.content.Context;
import android.provider.ContactsContract;

import java.lang.reflect.Field;
import java.util.TreeMap;

/**
 * Retrieves the type labels of various ContactsContract data kinds via reflection on their TYPE_ fields.
 */
public class CommonDataKindsLib {
  /**
   * Each map stays null until its getter has run once; TreeMap keeps its entries sorted by type
   * code.
   */
  private static TreeMap<Integer, String> mEmailTypes = null;
  private static TreeMap<Integer, String> mPhoneTypes = null;
  private static TreeMap<Integer, String> mAddressTypes = null;

  public static TreeMap<Integer, String> getPhoneTypes(Context context) {
    if (mPhoneTypes==null) {
      mPhoneTypes = new TreeMap<Integer, String>();
      Field[] phoneTypeFields = ContactsContract.CommonDataKinds.Phone.class.getFields();
      for (int f=0; f<phoneTypeFields.length; f++) {
        if (phoneTypeFields[f].getName().startsWith("TYPE_")) {
          try {
            // getInt(null) reads the value of a static constant; a matching field that can't be
            // read this way throws, and the exception is printed and that field skipped while the
            // loop goes on.
            int fieldValue = phoneTypeFields[f].getInt(null);
            String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), fieldValue, "").toString();
            // Type codes whose label comes back empty are left out of the map.
            if (label.length() > 0) {
              mPhoneTypes.put(fieldValue, label);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return mPhoneTypes;
  }

  public static TreeMap<Integer, String> getEmailTypes(Context context) {
    if (mEmailTypes==null) {
      mEmailTypes = new TreeMap<Integer, String>();
      Field[] emailTypeFields = ContactsContract.CommonDataKinds.Email.class.getFields();
      for (int f=0; f<emailTypeFields.length; f++) {
        if (emailTypeFields[f].getName().startsWith("TYPE_")) {
          try {
            // The same read-and-skip rules as the phone loop apply to the Email class's TYPE_
            // fields.
            int fieldValue = emailTypeFields[f].getInt(null);
            String label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), fieldValue, "").toString();
            if (label.length() > 0) {
              mEmailTypes.put(fieldValue, label);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return mEmailTypes;
  }

  public static TreeMap<Integer, String> getAddressTypes(Context context) {
    if (mAddressTypes==null) {
      mAddressTypes = new TreeMap<Integer, String>();
      Field[] addressTypeFields = ContactsContract.CommonDataKinds.StructuredPostal.class.getFields();
      for (int f=0; f<addressTypeFields.length; f++) {
        if (addressTypeFields[f].getName().startsWith("TYPE_")) {
          try {
            // The same read-and-skip rules apply to the StructuredPostal class's TYPE_ fields.
            int fieldValue = addressTypeFields[f].getInt(null);
            String label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), fieldValue, "").toString();
            if (label.length() > 0) {
              mAddressTypes.put(fieldValue, label);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return mAddressTypes;
  }


}
