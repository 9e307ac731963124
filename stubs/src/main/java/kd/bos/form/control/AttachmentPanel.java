/*
 * Stand-in for the host platform's attachment panel control on an open form: the attachment rows
 * shown in the panel.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }
}
