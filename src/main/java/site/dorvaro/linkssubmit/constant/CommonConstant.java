/*
 * Holds shared string constants: a setting value meaning closed, and the delete and move action
 * names.
 */
package site.dorvaro.linkssubmit.constant;

public class CommonConstant {

    /**
     * 关闭状态
     */
    public static final String CLOSED = "closed";

    /**
     * 删除动作
     */
    public static final String DELETE = "delete";

    /**
     * 移动动作
     */
    public static final String MOVE = "move";

}
