/*
 * Uniform response body: success builds code 200 with a message and optional data, and failure
 * builds code 500 with a message and no data. Lombok adds accessors and both constructors, and the
 * no-argument one lets JSON readers rebuild the object.
 */
package site.dorvaro.linkssubmit.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一返回结果，code 为 200 表示成功
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultsVO {

    public static final int SUCCESS_CODE = 200;

    public static final int FAILURE_CODE = 500;

    private int code;

    private String msg;

    private Object data;

    public static ResultsVO success(String msg) {
        return success(msg, null);
    }

    public static ResultsVO success(String msg, Object data) {
        return new ResultsVO(SUCCESS_CODE, msg, data);
    }

    public static ResultsVO failure(String msg) {
        return new ResultsVO(FAILURE_CODE, msg, null);
    }
}
