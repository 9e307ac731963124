/*
 * Stand-in for the host platform's attachment panel control metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {

    public AttachmentPanelAp(String key, LocaleString name) {
        super(key, name);
    }
}
