/*
 * Stand-in for the host platform's metadata store, form side: a form's metadata is read from the
 * same metadata/<entity>.json as its entity; its display name and its attachment panels
 * ("panels": [{"key": ..., "name": ...}]) become the form's controls. The form id is the number.
 */
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new KDBizException("form metadata not found: " + id);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            FormMetadata form = new FormMetadata(new LocaleString(json.getString("displayName")));
            JSONArray panels = json.getJSONArray("panels");
            for (int i = 0; panels != null && i < panels.size(); i++) {
                JSONObject panel = panels.getJSONObject(i);
                form.getItems().add(new AttachmentPanelAp(panel.getString("key"), new LocaleString(panel.getString("name"))));
            }
            return form;
        } catch (IOException e) {
            throw new KDBizException("form metadata unreadable: " + id);
        }
    }
}
