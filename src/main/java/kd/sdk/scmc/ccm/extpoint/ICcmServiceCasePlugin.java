package kd.sdk.scmc.ccm.extpoint;

import java.util.Set;

/**
 * 信控服务扩展插件：为单据补充信控所需的字段
 */
public interface ICcmServiceCasePlugin {

    /**
     * @param entityKey 单据实体标识
     * @return 需要额外加载的字段
     */
    Set<String> getExtendPropertys(String entityKey);
}
