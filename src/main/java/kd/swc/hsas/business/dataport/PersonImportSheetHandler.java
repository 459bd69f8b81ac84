/*
 * Turns the sheet callbacks of one Excel file into ImportBillData records that are put on a shared
 * blocking queue for a consumer to read. Row 0 checks that the template belongs to the main
 * entity, and row 2 builds the column mapping. Each row after that starts a new record, and the
 * previous record is queued only when the next row arrives. endDocument queues the last one. Data
 * rows depend on row 2 having been handled first, because only that branch sets entityMapping. Row
 * positions and errors are reported to the logger stored for this url.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.xml.sax.SAXException;

public class PersonImportSheetHandler extends SheetHandler {

    private static Log log = LogFactory.getLog(PersonImportSheetHandler.class);

    private PersonImportConfig conf;

    private String url;

    /**
     * Shared with the consumer; put blocks while the queue is full.
     */
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    /**
     * 单据体实体的项目对应
     */
    private PersonImportEntityMapping entityMapping;
    /**
     * Row index where the pending record in data began.
     */
    private int startRowNum = 0;
    /**
     * End index of the record that last triggered progress feedback; 0 means no feedback has been
     * sent yet.
     */
    private int lastStartRowNum = 0;
    private ParsedRow currentRow;
    /**
     * Pending record keyed by entity id; null until the first data row is seen.
     */
    private JSONObject data;

    public PersonImportSheetHandler(PersonImportConfig conf, String url,
                                    LinkedBlockingQueue<ImportBillData> linkedBlockingQueue) {
        this.conf = conf;
        this.url = url;
        this.dataQueue = linkedBlockingQueue;
    }

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public void handleRow(ParsedRow parsedRow) {
        this.currentRow = parsedRow;

        int currRowIndex = parsedRow.getRowNum();
        ((PersonImportLogger) conf.getUrlLoggers().get(url)).setRowIndex(currRowIndex);

        // 行号从0开始: 第0行校验单据标识, 第2行建立字段映射, 大于2的行为数据
        if (currRowIndex > 2) {
            if (entityMapping.isEntityEmpty()) {
                // 无实体映射
                return;
            }
            String mainEntityId = conf.getImportEntityRel().getMainEntity().getEntityId();

            // Queues the record of the previous row before starting a new one, e.g. when row 5
            // arrives, the data started at row 4 is queued with range 4 to 4.
            if (data != null) {
                JSONObject dataJson = data.getJSONObject(mainEntityId);
                if ((null != dataJson) && (!dataJson.isEmpty())) {
                    addBillData(new ImportBillData(data, startRowNum, currRowIndex - 1));
                }
            }
            log.info(conf.getFormView().getPageId() + "...import analyze Excel first data：" + JSON.toJSONString(parsedRow.getData()));
            data = new JSONObject();
            startRowNum = currRowIndex;
            // Fills the new record under mainEntityId and returns the messages for cells that
            // could not be mapped.
            Set<String> errMsgs = entityMapping.pushData(parsedRow.getData(), data, mainEntityId);
            if (!errMsgs.isEmpty()) {
                PersonImportLogger importLogger = (PersonImportLogger) conf.getUrlLoggers().get(url);

                // 根据excel导入的实际情况进行加1
                importLogger.putRowError(currRowIndex + 1, errMsgs);
            }
        } else if (currRowIndex == 2) {
            this.entityMapping = PersonImportEntityMapping.create(conf.getImportEntityRel(), parsedRow.getData());
        } else if (currRowIndex == 0) {
            firstRowResolve(parsedRow);
        }
    }

    /**
     * 第一行的单据标识解析与校验
     *
     * @param parsedRow
     */
    private void firstRowResolve(ParsedRow parsedRow) {
        ((PersonImportLogger) conf.getUrlLoggers().get(url)).setLastRowIndex(getRowCount());
        if (parsedRow.isEmpty()) {
            log.error(conf.getFormView().getPageId() + "...莫名其妙读到的数据为空...先跳过");
            return;
        }
        String entityName = parsedRow.get(0);
        // Accepts a first cell such as "name # entityId", whose text after " # " must equal the
        // main entity id ignoring case.
        if ((entityName != null) && (entityName.contains(" # ")) && (conf
                .getImportEntityRel().getMainEntity().getEntityId().equalsIgnoreCase(entityName
                        .split(" # ", -1)[1]))) {
            return;
        } else {
            // Before failing, queues an end record with end index 0 and marks the url complete so
            // the consumer is not left waiting.
            addBillData(new ImportBillData(data, startRowNum, 0));
            conf.addCompleteUrl(url);
            throw new KDBizException(
                    ResManager.loadKDString("数据模板与单据不匹配，引入失败！数据：",  "PersonImportSheetHandler_0", "swc-hsas-business", new Object[0])
                            + entityName);
        }
    }

    /**
     * 添加 ImportBillData
     *
     * @param billData
     */
    private void addBillData(ImportBillData billData) {
        try {
            dataQueue.put(billData);
        } catch (Throwable e) {
            log.error("解析线程异常。", e);
            throw new KDBizException(ResManager.loadKDString("解析线程异常。",  "PersonImportSheetHandler_2", "swc-hsas-business", new Object[0]));
        }

        // Sends feedback on the first queued record, then whenever the end index has moved at
        // least 300 rows, e.g. last 3 and new end 303.
        if ((lastStartRowNum == 0) || ((billData.getEndIndex() - lastStartRowNum) >= 300)) {
            // 通知客户端分析进度
            conf.feedbackProgress(0, (PersonImportLogger) conf.getUrlLoggers().get(url), null);

            lastStartRowNum = billData.getEndIndex();
        }
    }

    @Override
    public void endDocument()
            throws SAXException {
        // Interrupts further parsing once any row has been handled.
        this.setInterrupt(currentRow != null);
        if (currentRow != null) {
            // 最后一行
            int currRowNum = currentRow.getRowNum();
            // 当前url引入完成了
            conf.addCompleteUrl(url);
            ImportBillData lastBillData = null;
            // Each branch queues exactly one final record so the consumer receives the file's last
            // row number; the data is null when nothing non-empty is pending.
            if (null != data) {
                JSONObject dataJson = data.getJSONObject(conf.getImportEntityRel().getMainEntity().getEntityId());
                // 部分数据时, 需要该文件传入最后一行进行统计信息
                if ((null != dataJson) && (!dataJson.isEmpty())) {

                    lastBillData = new ImportBillData(data, startRowNum, currRowNum);
                    addBillData(lastBillData);
                    log.info(conf.getFormView().getPageId() + "...doAfterAllAnalysed..." + currRowNum);
                } else {
                    lastBillData = new ImportBillData(null, startRowNum, currRowNum);
                    addBillData(lastBillData);
                }
            } else {
                lastBillData = new ImportBillData(null, startRowNum, currRowNum);
                addBillData(lastBillData);
            }
            log.info(conf.getFormView().getPageId() + "...doAfterAllAnalysed..." + currRowNum);
        }
    }
}
