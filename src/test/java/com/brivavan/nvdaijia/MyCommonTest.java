/*
 * Checks MyCommon's JSON row parsing and version comparison directly, with no activity. Parsed
 * rows keep nested JSON values as org.json objects and can be written to. Version strings compare
 * part by part as numbers.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The MyCommon rules the screens rest on: json rows as the lists read them, version order. */
@RunWith(RobolectricTestRunner.class)
public class MyCommonTest {

    @Test
    public void jsonRowsKeepTheirTypesAndCanBeChanged() {
        // A nested object stays a JSONObject and an array a JSONArray, a JSON null reads back as
        // the text "null", and the put succeeds, so the returned maps are writable.
        List<Map<String, Object>> rows = MyCommon.getlistForJson(
                "[{\"sendWaitReadCount\":3,\"messageImgDTO\":{\"path\":\"a.jpg\"},\"list\":[],\"headImg\":null}]");
        Map<String, Object> row = rows.get(0);
        assertEquals(3, (int) row.get("sendWaitReadCount"));
        assertEquals("a.jpg", ((JSONObject) row.get("messageImgDTO")).optString("path"));
        assertTrue(row.get("list") instanceof JSONArray);
        assertEquals("null", row.get("headImg").toString());
        row.put("amrLoaded", "0");
        assertEquals(0, MyCommon.getlistForJson("[]").size());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // 1.10.0 beats 1.9.9 because 10 > 9 as numbers, where string order would rank it lower. A
        // version that matches so far but is shorter counts as the smaller one.
        assertEquals(1, MyCommon.checkVersionNameDaxiao("1.10.0", "1.9.9"));
        assertEquals(0, MyCommon.checkVersionNameDaxiao("1.2.1", "1.2.1"));
        assertEquals(-1, MyCommon.checkVersionNameDaxiao("1.2", "1.2.1"));
    }
}
