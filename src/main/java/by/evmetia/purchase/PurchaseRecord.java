/*
 * Plain record of barcode, start and end dates, amount and count; the copy constructor is shallow,
 * so both records share the same Date objects.
 */
package by.evmetia.purchase;

import java.util.Date;

public class PurchaseRecord {
  String barcode="";
  Date startDate=null;
  Date endDate=null;
  double amount;
  int count=0;

  public PurchaseRecord(){

  }
  public PurchaseRecord(PurchaseRecord src){
    barcode= src.barcode;
    startDate=  src.startDate;
    endDate=  src.endDate;
    amount=  src.amount;
    count=  src.count;
  }
}
