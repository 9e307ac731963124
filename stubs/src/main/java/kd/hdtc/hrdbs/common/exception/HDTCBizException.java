/*
 * Working replacement of the base library's business exception, carrying an error code.
 */
package kd.hdtc.hrdbs.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class HDTCBizException extends KDBizException {

    public HDTCBizException(String message) {
        super(message);
    }

    public HDTCBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
