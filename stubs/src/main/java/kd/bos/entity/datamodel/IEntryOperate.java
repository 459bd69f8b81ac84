// Stand-in for the platform's entry operations interface (kd.bos.entity.datamodel).
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
