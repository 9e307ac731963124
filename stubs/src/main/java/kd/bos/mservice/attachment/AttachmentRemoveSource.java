/*
 * Stand-in for the host platform's attachment removal source: where the attachment field sits.
 */
package kd.bos.mservice.attachment;

public enum AttachmentRemoveSource {

    HEAD("head"),
    ENTRY("entry"),
    SUBENTRY("subentry");

    private final String value;

    AttachmentRemoveSource(String value) {
        this.value = value;
    }

    /**
     * 按来源取值，未知来源返回 null
     */
    public static AttachmentRemoveSource getAttachmentRemoveSource(String value) {
        for (AttachmentRemoveSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return null;
    }
}
