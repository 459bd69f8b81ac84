/*
 * Static helpers shared by the import tests. baseData seeds Store with the records that imports
 * resolve codes and permissions against, and each setUp calls it right after Host.reset(). obj and
 * basedata build records from alternating key/value arguments without saving them. failedRows
 * opens a failure workbook from the attachment file service and maps each rejected row's first
 * original column to its error reason.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.standin.Store;

/**
 * Base data of the salary-file and tax-file imports: user 2 sees orgs 2, 11, 12 and employee group 86; persons P1
 * (id 1, admin org 11), P2, P3; payroll group G31, region CN (81) with the tax app "itc" and a view scheme; tax unit
 * TU83 (created by org 2) with admin division AD87.
 */
public final class SalaryFileImportFixture {

    private SalaryFileImportFixture() {
    }

    public static void baseData() {
        // Each of the three org entries also carries employee group 86. Org 13 and group 87 are
        // never granted, which is what the permission-failure tests rely on.
        DynamicObject user = obj("bos_user", 2L, "number", "u2");
        for (long org : new long[] {2L, 11L, 12L}) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("dpt", org);
            row.set("empgroup", 86L);
        }
        for (String entity : new String[] {"hsas_salaryfile", "itc_taxfile"}) {
            // The same permission item is attached to both the salary-file entity and the tax-file
            // entity. The item string is used as is.
            DynamicObject item = user.getDynamicObjectCollection("permitementry").addNew();
            item.set("entity", entity);
            item.set("permitem", "4730fc9f000003ae");
        }
        Store.save(user);
        // All three persons point to this one record, so each person's admin org is 11. Attaching
        // to A12 therefore makes a file or tax file escrow staff.
        Store.save(obj("hsas_empposinfo", 10L, "adminorg", 11L));
        for (long id = 1; id <= 3; id++) {
            // The work numbers E001 to E003 are what the tax-file template shows and checks in its
            // person column.
            Store.save(basedata("hsas_person", id, "P" + id, "empnumber", "E00" + id, "empposinfo", 10L));
        }
        Store.save(basedata("bos_org", 2L, "O2"));
        Store.save(basedata("hsas_payrollgrp", 31L, "G31"));
        Store.save(basedata("bd_country", 81L, "CN"));
        for (long id = 11; id <= 13; id++) {
            // A11 to A13 all exist, so A13 fails on permission rather than as missing base data.
            Store.save(basedata("hbss_adminorg", id, "A" + id));
        }
        Store.save(basedata("hsas_empgroup", 86L, "EG86"));
        Store.save(basedata("hsas_empgroup", 87L, "EG87"));
        Store.save(basedata("hsbs_paysubject", 40L, "PS40", "currency", 41L));
        Store.save(basedata("bd_admindivision", 87L, "AD87"));
        // Tax unit 83 belongs to org 2 and lists admin division 87 in its tax entry. This matches
        // the O2 and AD87 cells that the tests fill in.
        DynamicObject taxUnit = basedata("hbss_taxunit", 83L, "TU83", "createorg", 2L);
        taxUnit.getDynamicObjectCollection("taxentry").addNew().set("admindivision", 87L);
        Store.save(taxUnit);
        // The saved app record is stored as a reference in the app-country relation. That relation
        // ties country 81 to the app number "itc", which imported tax files carry as taxappnumber.
        DynamicObject app = Store.save(obj("bos_devp_bizapplist", 90L, "number", "itc"));
        Store.save(obj("sitbs_appcountryrel", 91L, "country", 81L, "app", app, "status", "C", "enable", "1"));
        Store.save(obj("sitbs_combinepagecfg", 92L, "country", 81L, "status", "C", "enable", "1"));
    }

    /**
     * Number and name get the same value, and the record is set to status C and enable "1".
     */
    public static DynamicObject basedata(String entity, long id, String number, Object... values) {
        DynamicObject obj = obj(entity, id, values);
        obj.set("number", number);
        obj.set("name", number);
        obj.set("status", "C");
        obj.set("enable", "1");
        return obj;
    }

    /**
     * values must alternate a String key with its value. An odd-length array throws at values[i +
     * 1], and a non-String key throws on the cast.
     */
    public static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** The failure file's data rows: the copied first column to the error reason (the inserted first column). */
    public static Map<String, String> failedRows(String url, String firstHeader) throws Exception {
        Map<String, String> rows = new HashMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // The failure sheet keeps the three heading rows but shifts every column right by one,
            // because the error reason is inserted as column 0.
            assertEquals("错误原因", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(firstHeader, sheet.getRow(2).getCell(1).getStringCellValue());
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                // If a number appears on more than one failed row, the map keeps the reason from
                // the last one.
                rows.put(sheet.getRow(r).getCell(1).getStringCellValue(), sheet.getRow(r).getCell(0).getStringCellValue());
            }
        }
        return rows;
    }
}
