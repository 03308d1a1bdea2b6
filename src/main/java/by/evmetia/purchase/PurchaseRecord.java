package by.evmetia.purchase;

import java.util.Date;

public class PurchaseRecord {
  String title="";
  Date startDate=null;
  Date endDate=null;
  double amount;
  int count=0;

  public PurchaseRecord(){

  }
  /**
   * Shallow copy: both records share the same Date objects.
   */
  public PurchaseRecord(PurchaseRecord src){
    title= src.title;
    startDate=  src.startDate;
    endDate=  src.endDate;
    amount=  src.amount;
    count=  src.count;
  }
}
