package by.evmetia.purchase;

/**
 * One weight-barcode rule of AppSettings.prefixRules. Start and end positions are inclusive; the
 * value read between them is divided by divisor.
 */
public class BarcodeRule {
    int codeStart;
    int codeEnd;
    int valueStart;
    int valueEnd;
    double divisor = 1;
    boolean keepPrefix;
}
