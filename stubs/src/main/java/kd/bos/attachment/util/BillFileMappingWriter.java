/*
 * Stand-in for the host platform's bill-file mapping writer. The mapping records are not in this
 * stand-in yet.
 */
package kd.bos.attachment.util;

import kd.bos.exception.KDBizException;

public class BillFileMappingWriter {

    public static void removeMappingRecord(String url, String type) {
        throw new KDBizException("bill-file mapping records are not in the stand-in yet");
    }
}
