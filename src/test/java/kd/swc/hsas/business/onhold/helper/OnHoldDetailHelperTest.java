/*
 * Tests how OnHoldDetailHelper formats amounts and saves uploaded attachments. The amount test
 * saves a display setting for the fixture task, loads the display and precision lookups, and
 * formats one cached cal row. The upload test sends an UploadEvent through a ListView with a
 * focused bill. It then checks the saved attachment, the cleared page cache, and the recorded
 * service calls.
 */
package kd.swc.hsas.business.onhold.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.swc.hsas.business.onhold.OnHoldFixture;
import kd.swc.hsas.business.onhold.vo.OnHoldAmountSettings;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

public class OnHoldDetailHelperTest {
    private OnHoldFixture f;

    @Before
    public void setUp() {
        f = new OnHoldFixture();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void amountsShowAsTheUsersDisplaySettingSaysAtTheItemsPrecision() {
        // A display setting for the fixture task and user 1 that asks to show the calc currency
        // symbol.
        DynamicObject setting = OnHoldFixture.obj("hsas_displaysetting");
        setting.set("caltask", f.task);
        setting.set("operateuser", 1L);
        setting.set("isshowcurrency", true);
        setting.set("currencytype", SWCCurrencyType.CALCURRENCY.getCode());
        OnHoldFixture.save(setting);
        JSONObject cache = OnHoldFixture.loadEditor("page1", f.person.getPkValue());
        Map<String, Object> person = (Map<String, Object>) cache.get(OnHoldFixture.id(f.person));
        LinkedHashMap<String, Object> row = ((List<LinkedHashMap<String, Object>>) person.get("caltableList")).get(0);
        // A three-decimal amount shows the rounding: at the item's scale 2, 1000.555 becomes
        // 1000.56.
        row.put("caltablecalamount", "1000.555");

        Map<String, DynamicObject> display =
            OnHoldDetailHelper.getDisplayInfoMap(Collections.singleton((Long) f.task.getPkValue()));
        Map<String, DynamicObject> precision =
            OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(Collections.singleton((Long) f.netItem.getPkValue()));

        assertEquals("¥1000.56", OnHoldDetailHelper.getCaltableAmount(display, precision, row, "1"));
        // With mode "2" the expected text is 1000.5, with no sign or rounding. It is not the
        // edited 1000.555.
        assertEquals("1000.5", OnHoldDetailHelper.getCaltableAmount(display, precision, row, "2"));
        OnHoldAmountSettings settings = new OnHoldAmountSettings();
        settings.setOriAmount("1000.50");
        settings.setCalAmount("7000.00");
        settings.setOriCurrencySign("$");
        settings.setCalCurrencySign("¥");
        // Without a setting, the original amount is returned unchanged. Once a setting exists that
        // asks for the calc currency with its sign, the calc amount is returned with "¥" in front.
        assertEquals("1000.50", OnHoldDetailHelper.getOnHoldAmount(settings));
        settings.setExistSetting(true);
        settings.setShowCurrency(true);
        settings.setShowCurrencyType(SWCCurrencyType.CALCURRENCY.getCode());
        assertEquals("¥7000.00", OnHoldDetailHelper.getOnHoldAmount(settings));
    }

    @Test
    public void uploadedFilesAreSavedAsAttachmentsOfTheFocusedBill() {
        DynamicObject bill = OnHoldFixture.obj("hsas_onholdbill");
        bill.set("person", f.person.getPkValue());
        OnHoldFixture.save(bill);
        ListView view = new ListView("hsas_onholdbilllist");
        view.setFocusRowPkId(bill.getPkValue());
        // The page cache maps each uploaded file name to its size and uid. The saved attachment
        // takes its size from this map.
        Map<String, Object> info = new HashMap<>();
        info.put("size", 2048);
        info.put("uid", "rc-1");
        new SWCPageCache(view).put("attacheInfoMap", Collections.singletonMap("合同.pdf", info));

        // Two temporary urls. The first file name has no entry in the cached map, and the bill is
        // expected to end up with an attachment for the second one.
        Object[] urls = {"tempfile/download.do?id=cd/未缓存.pdf", "tempfile/download.do?id=ab/合同.pdf"};
        OnHoldDetailHelper.uploadFiles(new UploadEvent(view, urls), view);

        DynamicObject row = Store.find("hsas_onholdbill", bill.getPkValue()).getDynamicObjectCollection("attachment")
            .get(0);
        // The bill's attachment entry links to the bd_attachment record through fbasedataid_id.
        DynamicObject attachment = Store.find("bd_attachment", row.get("fbasedataid_id"));
        assertEquals("合同.pdf", attachment.getString("name"));
        assertEquals(2048, attachment.getInt("size"));
        assertEquals("pdf", attachment.getString("type"));
        assertEquals(view.getPageId(), attachment.getString("pageid"));
        // The temporary attachments are saved with the page id as the first argument.
        assertEquals(view.getPageId(), ServiceCalls.calls("saveTempAttachments").get(0).args[0]);
        // The upload removes the cached name map once it has been used.
        assertNull(new SWCPageCache(view).get("attacheInfoMap", Map.class));
        assertEquals(Collections.singletonList(attachment.getString("url")),
            OnHoldDetailHelper.getFileUrls(Collections.singletonList(OnHoldFixture.id(bill))));
        // The stored url is the second upload url, percent-encoded as UTF-8.
        assertEquals("tempfile%2Fdownload.do%3Fid%3Dab%2F%E5%90%88%E5%90%8C.pdf", attachment.getString("url"));
    }
}
