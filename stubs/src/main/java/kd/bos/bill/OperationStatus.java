// Stand-in for the platform's form status (kd.bos.bill).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
