/*
 * Mutable holder for one order line's data, kept in package-private fields with no accessors.
 */
package by.evmetia.purchase;

import android.content.ContentValues;

import java.util.BitSet;

public class OrderData {
  long flagsValue;
  ContentValues orderLine;
  PurchaseRecord record = new PurchaseRecord();
  String mainBarcode;
  String color;
  String name;
  /**
   * Six slots that start null, unlike the string fields set to empty in the constructor.
   */
  String[] fields= new String[6];

  String weight;
  String comment;
  String ticketData;
  double quantity;
  double price;

  double countedQuantity;

  BitSet flags=new BitSet();


  /**
   * String fields start empty rather than null; orderLine stays null.
   */
  public OrderData() {
    mainBarcode = "";
    color = "";
    name = "";
    weight = "";
    comment="";
    ticketData="";
  }


}
