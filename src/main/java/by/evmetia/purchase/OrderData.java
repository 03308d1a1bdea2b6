package by.evmetia.purchase;

import android.content.ContentValues;

import java.util.BitSet;

public class OrderData {
  long id;
  ContentValues values;
  PurchaseRecord header = new PurchaseRecord();
  String code;
  String note;
  String status;
  /**
   * Six slots, all null until assigned.
   */
  String[] rows= new String[6];

  String series;
  String reference;
  String comment;
  double volume;
  double weight;

  double price;

  BitSet flags=new BitSet();


  /**
   * String fields start empty rather than null; values stays null.
   */
  public OrderData() {
    code = "";
    note = "";
    status = "";
    series = "";
    reference="";
    comment="";
  }


}
