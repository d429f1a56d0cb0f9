package site.dorvaro.linkssubmit.entity;

import lombok.Data;

/**
 * 授权中心返回的插件信息
 */
@Data
public class LywqPluginVo {

    /**
     * 最新版本号
     */
    private String version;

    /**
     * 插件下载地址
     */
    private String url;
}
