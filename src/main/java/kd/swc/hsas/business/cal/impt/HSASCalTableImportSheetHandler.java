/*
 * Streams spreadsheet rows from a SAX-driven sheet reader and turns each data row into a JSON
 * object queued for another consumer. Row 0 supplies the currency type from the text after '#' in
 * its second cell and resets the logger counters. Row 2 maps column indexes to property names
 * taken from the text after '#'. Every later row becomes a map keyed by those names and is put on
 * the queue that the shared config holds under this handler's path. Row 2 must arrive before any
 * data row, and row 1 is never read.
 */
package kd.swc.hsas.business.cal.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.xml.sax.SAXException;

public class HSASCalTableImportSheetHandler extends SheetHandler  {
	
	private static Log log = LogFactory.getLog(HSASCalTableImportSheetHandler.class);
	private HSASCalTableImportLogger importLogger;
	private HSASCalTableImportConfig conf;
	private String path;


    /**
     * Maps a column index to its property name, or to null for a header without a '#' or without
     * text after it, so that column's cells are skipped.
     */
    private Map<Integer,String> nameKeyMap = new HashMap<Integer, String>();
    private Map<String,String> dataMap = new HashMap<String, String>();

	HSASCalTableImportSheetHandler(HSASCalTableImportConfig conf,HSASCalTableImportLogger importLogger,String path) {
		this.conf = conf;
		this.importLogger=importLogger;
		this.path=path;

	}

	@Override
	public void handleRow(ParsedRow row) {
		
        // A new map for each row keeps one row's values from leaking into the next queued JSON.
        dataMap = new HashMap<>();
		if(row.getRowNum() == 0){
		
            Map<Integer, String> nameRow = row.getData();
            String currencyType = null;
            // For example, "Currency#X" yields "X", while "abc#" splits to one part and leaves
            // currencyType null.
            if(SWCStringUtils.isNotEmpty(nameRow.get(1)) && nameRow.get(1).contains("#")){
            	String[] currencyTypeArray = nameRow.get(1).split("#");
            	if(currencyTypeArray.length > 1)
            		currencyType = currencyTypeArray[1].trim();
            }
            // Only an exact match with the CALCURRENCY field selects it; any other value, null
            // included, falls back to original currency.
            if(SWCCurrencyType.CALCURRENCY.getField().equals(currencyType)) {
    			conf.setCurrencyType(SWCCurrencyType.CALCURRENCY.getCode());
    		}else {
    			conf.setCurrencyType(SWCCurrencyType.ORICURRENCY.getCode());
    		}
            List<int[]> delRows = new ArrayList<>();
            importLogger.setTotal(0);
            importLogger.setRowIndex(0);
            importLogger.setDelRows(delRows);
            importLogger.setFailed(0);
            conf.feedbackProgress(0, importLogger, "");
		}else if(row.getRowNum() == 2){
        	
            Map<Integer, String> nameRow = row.getData();
            for(Map.Entry<Integer, String> entry:nameRow.entrySet()){

                Integer i = entry.getKey();
                String fullName = entry.getValue();

                if (!fullName.contains("#")){
                    nameKeyMap.put(i,null);//非法的列名 不记录
                    continue;
                }
                // A header "Salary#amount" stores "amount" under that column's index.
                String[] propertyNames = fullName.split("#");
                if (propertyNames.length < 2) {
                    nameKeyMap.put(i,null);
                    continue;
                }
                String propertyName = propertyNames[1].trim();
                nameKeyMap.put(i,propertyName);

            }

		}else if(row.getRowNum() > 2){
			
	        // Keeps the highest row seen as a one-based number, so zero-based row 5 records 6.
	        if(row.getRowNum() + 1 > importLogger.getLastRowIndex()){
	            importLogger.setLastRowIndex(row.getRowNum() + 1);
	        }
			
            Map<Integer,String> nameRow = row.getData();


            for(Map.Entry<Integer,String> nameEntry:nameRow.entrySet()){

                Integer key = nameEntry.getKey();
                String value = nameEntry.getValue();
                // Cells in unmapped columns are dropped, including columns that had no header
                // cell, since get returns null for them.
                if (nameKeyMap.get(key) == null) {
                    continue;
                }
                dataMap.put(nameKeyMap.get(key),value);
            }
            JSONObject json = new JSONObject();
            json.putAll(dataMap);
            // put blocks while the queue is full, so parsing waits for the consumer; on interrupt
            // the flag is restored and this row is not queued.
            try {
            	((LinkedBlockingQueue<HSASCalTableImportBillData>) conf.getDataQueues().get(path)).put(new HSASCalTableImportBillData(json, row.getRowNum(), row.getRowNum()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
			// Progress is reported only after the row has been handed to the queue.
			importLogger.setRowIndex(row.getRowNum());
			conf.feedbackProgress(0, importLogger, "");
		}
	}

	/**
	 * 已经读到文件数据末尾
	 * @throws SAXException
	 */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
		// Marks this path complete so readers of its queue can tell no more rows will come.
		conf.setComplete(path);
    }

}
