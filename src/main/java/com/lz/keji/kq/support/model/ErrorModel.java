/*
 * Holds the message text of an error reply; only message is mapped.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;

public class ErrorModel implements Serializable {
    /**
     * error : {
     * "message": "文件不存在。",
     * "code": 404
     * }
     */

    public String message;
}
